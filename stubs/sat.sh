#!/usr/bin/env bash
# Stand-in for SAT (its certificate authority and its OCSP service), built on openssl; not SAT's own.
#   sat.sh issue DIR RFC PASSWORD  test AC in DIR/config/cert/AC0_SAT.cer and AC1_SAT.cer (made once), and for RFC:
#                                  DIR/RFC.key (PKCS#8 DER, PBES2 DES-EDE3), DIR/RFC.cer, DIR/RFC_fiel.cer,
#                                  DIR/RFC_renovado.cer and DIR/RFC_revocado.cer (revoked in the OCSP index)
#   sat.sh ocsp DIR                DIR/hosts (www.sat.gob.mx on this machine) and the OCSP responder on port 80
set -e
cmd=$1 dir=$2 rfc=$3 pw=$4
ac=$dir/sat
mkdir -p "$ac" "$dir/config/cert"
if [ ! -f "$ac/ac.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout "$ac/ac.pem.key" -out "$ac/ac.pem" -days 36500 \
        -subj "/O=Servicio de Administracion Tributaria (prueba)/CN=AC de prueba" 2>/dev/null
    openssl x509 -in "$ac/ac.pem" -outform DER -out "$dir/config/cert/AC0_SAT.cer"
    cp "$dir/config/cert/AC0_SAT.cer" "$dir/config/cert/AC1_SAT.cer"
    : > "$ac/index.txt"
    echo "unique_subject = no" > "$ac/index.txt.attr"
    echo 0 > "$ac/serial"
fi

if [ "$cmd" = ocsp ]; then
    echo "127.0.0.1 www.sat.gob.mx" > "$dir/hosts"
    exec openssl ocsp -index "$ac/index.txt" -port 80 -rsigner "$ac/ac.pem" -rkey "$ac/ac.pem.key" \
        -CA "$ac/ac.pem"
fi

printf '[v3]\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,nonRepudiation\n' > "$ac/csd.cnf"
printf '[v3]\nbasicConstraints=CA:FALSE\nkeyUsage=digitalSignature,nonRepudiation\nnsCertType=client,email\n' > "$ac/fiel.cnf"
openssl genrsa -out "$ac/$rfc.pem" 2048 2>/dev/null
openssl pkcs8 -topk8 -v2 des3 -v2prf hmacWithSHA1 -in "$ac/$rfc.pem" -outform DER -out "$dir/$rfc.key" -passout "pass:$pw"
openssl req -new -key "$ac/$rfc.pem" -out "$ac/$rfc.csr" \
    -subj "/CN=CONTRIBUYENTE $rfc/x500UniqueIdentifier=$rfc \/ XEXX010101HNEXXXA4/OU=FACTURA ELECTRONICA"

issue() {
    n=$(( $(cat "$ac/serial") + 1 )); echo $n > "$ac/serial"
    serial=$(printf '000010000001%08d' $n | od -An -tx1 | tr -d ' \n' | tr a-f A-F)
    openssl x509 -req -in "$ac/$rfc.csr" -CA "$ac/ac.pem" -CAkey "$ac/ac.pem.key" -set_serial "0x$serial" \
        -days 1460 -extfile "$ac/$2.cnf" -extensions v3 -outform DER -out "$dir/$1" 2>/dev/null
    printf '%s\t%s\t%s\t%s\tunknown\t/CN=CONTRIBUYENTE %s\n' "$3" "$(date -u -d '+4 years' +%y%m%d%H%M%SZ)" \
        "$([ "$3" = R ] && date -u +%y%m%d%H%M%SZ)" "$serial" "$rfc" >> "$ac/index.txt"
}
issue "$rfc.cer" csd V
issue "${rfc}_fiel.cer" fiel V
issue "${rfc}_renovado.cer" csd V
issue "${rfc}_revocado.cer" csd R
