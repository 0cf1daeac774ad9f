#!/usr/bin/env bash
# Builds the four plug-ins, assembles the Eclipse 4.33 IDE from Maven Central (into .ide/),
# installs the plug-ins into it as folders and starts the IDE on a workspace folder.
# Usage: ./start.sh [WORKSPACE]   (default .ide/workspace); needs an X display.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
ide=$root/.ide
workspace=$(realpath -m "${1:-$ide/workspace}")
platform=gtk.linux.$(uname -m)

for program in ffmpeg streamlink java mvn; do
	command -v "$program" >/dev/null || { echo "start.sh: $program is missing (Debian: apt-get install ffmpeg streamlink libgtk-3-0)" >&2; exit 1; }
done

mvn -B -q -f "$root/pom.xml" -Dosgi.platform="$platform" -DskipTests package

if [ ! -e "$ide/plugins/.done" ]; then
	rm -rf "$ide/plugins"
	mvn -B -q -f "$root/host/pom.xml" -Dosgi.platform="$platform" -Dide="$ide" dependency:copy-dependencies dependency:copy
	# The plain jars, wrapped as bundles under their bundle names.
	while read -r jar bsn; do
		file=$(ls "$ide/plugins/$jar"-[0-9]*.jar)
		version=$(basename "$file" .jar); version=${version#"$jar"-}
		java -jar "$ide"/tools/biz.aQute.bnd-*.jar wrap --force --bsn "$bsn" --version "$version" \
			--properties "$root/host/wrap.bnd" --output "$ide/plugins/$bsn-$version.jar" "$file"
		rm "$file"
	done <<-LIST
	batik-css org.apache.batik.css
	batik-util org.apache.batik.util
	batik-i18n org.apache.batik.i18n
	batik-constants org.apache.batik.constants
	batik-shared-resources org.apache.batik.shared.resources
	xmlgraphics-commons org.apache.xmlgraphics
	commons-logging org.apache.commons.logging
	commons-jxpath org.apache.commons.jxpath
	LIST
	touch "$ide/plugins/.done"
fi

bundles=()
for jar in "$ide"/plugins/*.jar; do
	case $(basename "$jar") in
	org.eclipse.osgi-[0-9]*) continue ;;
	org.eclipse.equinox.common-* | org.apache.felix.scr-* | org.eclipse.equinox.event-*) bundles+=("reference:file:$jar@2:start") ;;
	org.eclipse.core.runtime-*) bundles+=("reference:file:$jar@start") ;;
	*) bundles+=("reference:file:$jar") ;;
	esac
done
for module in 001_atools 002_command 003_command 004_demo; do
	bundles+=("reference:file:$root/$module/target/classes/")
done
mkdir -p "$ide/config"
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$ide/config/config.ini"

export PATH="$root/stubs:$PATH"
exec java -jar "$ide"/plugins/org.eclipse.osgi-[0-9]*.jar -configuration "$ide/config" -data "$workspace" -consoleLog
