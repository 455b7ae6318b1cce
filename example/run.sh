#!/usr/bin/env bash
# Builds ipu-cache, then compiles and runs CacheExample with example/ (its ipu-cache.xml) on the classpath.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
mkdir -p target/example
javac -encoding UTF-8 -d target/example -cp "$cp" example/CacheExample.java
java -cp "target/example:example:$cp" CacheExample
