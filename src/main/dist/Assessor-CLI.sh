#!/bin/sh
# Starts the assessor: runs the jar in this script's folder with all arguments.
exec java -jar "$(dirname "$0")/Assessor.jar" "$@"
