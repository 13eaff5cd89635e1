#!/usr/bin/env bash
# The start command (run from the project folder):
#   bash start.sh <data.json> <entity> <operation> [id ...] [name=value ...]
#   bash start.sh <data.json> --message <consumer class> <payload.json>
# Compiles when a source is newer than the last build (without colour codes: Maven 3.8's jansi otherwise writes
# resets even in batch mode), then runs the host runner kd.bos.host.HostRunner.
# BUILD_DIR=/tmp/build-x in front of it builds into another folder.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
BUILD_DIR="${BUILD_DIR:-$DIR/target}"
MARK="$BUILD_DIR/classes/kd/bos/host/HostRunner.class"
if [ ! -f "$MARK" ] || [ ! -f "$BUILD_DIR/classpath.txt" ] || \
   [ -n "$(find "$DIR/pom.xml" "$DIR/src/main" "$DIR/stubs" -newer "$MARK" -print -quit)" ]; then
  MAVEN_OPTS="${MAVEN_OPTS:-} -Djansi.noreset=true" mvn -B -q -Dstyle.color=never -f "$DIR/pom.xml" -DbuildDir="$BUILD_DIR" compile dependency:build-classpath \
      -Dmdep.outputFile="$BUILD_DIR/classpath.txt" -Dmdep.includeScope=runtime >&2
  touch "$MARK"
fi
exec java -cp "$BUILD_DIR/classes:$(cat "$BUILD_DIR/classpath.txt")" kd.bos.host.HostRunner "$@"
