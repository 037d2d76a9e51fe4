#!/bin/sh
# Builds the C stand-ins for the native libraries the code loads (JNIPKCS11, JNICAPI, the keychain
# library, JNIELI, ualjni) into the folder $1, with the JNI headers of the JDK in $2.
# Run by the Maven build (process-classes); needs gcc, the p11-kit PKCS#11 header and OpenSSL.
set -e
here=$(dirname "$0")
out=$1
jdk=$2
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -Wall -Wno-unused-parameter -I$jdk/include -I$jdk/include/linux"
$cc -I/usr/include/p11-kit-1 -o "$out/libJNIPKCS11.so" "$here/jnipkcs11.c" -ldl
$cc -o "$out/libualjni.so" "$here/ualjni.c" -lcrypto
$cc -o "$out/libJNIELI.so" "$here/jnieli.c"
$cc -o "$out/libEntrustKeychain.so" "$here/keychain.c" -lcrypto
$cc -o "$out/libJNICAPI.so" "$here/jnicapi.c" -lcrypto
