#!/bin/sh
# Starts the table client in MicroEmulator's window at 240 x 320. Extra arguments go to java,
# for example: ./run.sh -Dchess.name=alice -Dchess.server=127.0.0.1:7070
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Dfile.encoding=UTF-8 "$@" -cp "target/military-chess-1.0.jar:$(cat target/classpath.txt)" \
    org.microemu.app.Main --resizableDevice 240 320 --rms memory --appclassloader system unnamed.ChessMIDlet
