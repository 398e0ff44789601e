#!/usr/bin/env bash
# Stand-in for a Gradle 8.10 installation, laid out by the build: ProjectBuilder looks for Gradle's
# modules in the API jar's folder lib/, and each is a link to the API jar ($1).
set -euo pipefail
lib=${0%/*}/gradle-home/lib
mkdir -p "$lib/plugins" && cp -u "$1" "$lib/gradle-api-8.10.jar"
for p in $(unzip -Z1 "$1" '*-classpath.properties'); do
  for j in "${p%-classpath.properties}-8.10.jar" $(unzip -p "$1" "$p" | sed -n 's/^runtime=//p' | tr , ' '); do
    [ -e "$lib/$j" ] || ln -s gradle-api-8.10.jar "$lib/$j"
  done
done
