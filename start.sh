#!/usr/bin/env bash
# The start: runs the host with the mod and its mixins applied (build first with `mvn verify` or `mvn package`).
here=$(cd "$(dirname "$0")" && pwd)
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" --sun-misc-unsafe-memory-access=allow -javaagent:"$here/stubs/target/bpb-stubs.jar" \
    -cp "$here/stubs/target/bpb-stubs.jar:$here/stubs/target/lib/*:$here/bpp/target/bpb.jar" host.Start "$@"
