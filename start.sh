#!/bin/bash
# Starts an Eclipse 4.32 IDE with this plug-in on the workspace folder given as the argument. The
# first start assembles the IDE under target/eclipse from Maven Central bundles (the pom's eclipse
# profile), wraps the plain jars that the workbench needs as bundles, and builds the stand-in for
# the BPMN2 Modeler's nature from stubs/; later starts reuse it with a fresh configuration.
# Build the plug-in first: mvn -B verify
set -euo pipefail
cd "$(dirname "$0")"
workspace=$(realpath -m "${1:?usage: ./start.sh WORKSPACE_FOLDER}")
plugin=$(ls target/bpmn.vp.to.bpmn.transformer.ui-*.jar 2>/dev/null | head -1) \
    || { echo "No plug-in jar in target/: run mvn -B verify first." >&2; exit 1; }
eclipse=$PWD/target/eclipse
plugins=$eclipse/plugins

if [ ! -f "$eclipse/assembled" ]; then
    rm -rf "$eclipse"
    mvn -B -q -P eclipse dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory="$plugins"
    mvn -B -q dependency:copy -Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.0.0 -DoutputDirectory="$eclipse/tools"
    printf '%s\n' 'Import-Package: *;resolution:=optional' 'Export-Package: *;version="${Bundle-Version}"' \
        '-noimportjava: true' '-nouses: true' > "$eclipse/tools/wrap.bnd"
    mkdir -p "$eclipse/plain"
    for jar in "$plugins"/*.jar; do
        name=$(basename "$jar" .jar)
        case "$name" in
            batik-shared-resources-*) bsn=org.apache.batik.shared.resources ;;
            batik-*) bsn=org.apache.batik.${name#batik-}; bsn=${bsn%-*} ;;
            xmlgraphics-commons-*) bsn=org.apache.xmlgraphics ;;
            xml-apis-ext-*) bsn=org.w3c.css.sac ;;
            commons-logging-*) bsn=org.apache.commons.logging ;;
            commons-jxpath-*) bsn=org.apache.commons.jxpath ;;
            animal-sniffer-annotations-*) rm "$jar"; continue ;;
            *) continue ;;
        esac
        mv "$jar" "$eclipse/plain/"
        java -jar "$eclipse"/tools/biz.aQute.bnd-*.jar wrap -b "$bsn" -v "${name##*-}" -p "$eclipse/tools/wrap.bnd" \
            -o "$plugins/$bsn.jar" "$eclipse/plain/$name.jar"
    done
    touch "$eclipse/assembled"
fi

# The stand-in bundle and the plug-in are built afresh at each start.
stub=stubs/bpmn2-nature
rm -rf "$eclipse/stub" && mkdir -p "$eclipse/stub"
javac -d "$eclipse/stub" -cp "$(ls "$plugins"/org.eclipse.{core.resources,equinox.common}-*.jar | paste -sd:)" \
    $(find "$stub/src" -name '*.java')
cp "$stub/plugin.xml" "$eclipse/stub/"
jar cfm "$plugins/org.eclipse.bpmn2.modeler.core.stub.jar" "$stub/META-INF/MANIFEST.MF" -C "$eclipse/stub" .
cp "$plugin" "$plugins/bpmn.vp.to.bpmn.transformer.ui.jar"

# A new configuration each time, so the extension registry never keeps a stale plug-in.
launcher=$(ls "$plugins"/org.eclipse.equinox.launcher-*.jar)
framework=$(ls "$plugins"/org.eclipse.osgi-3*.jar)
rm -rf "$eclipse/configuration" && mkdir -p "$eclipse/configuration"
bundles=()
for jar in "$plugins"/*.jar; do
    [ "$jar" = "$launcher" ] || [ "$jar" = "$framework" ] && continue
    case "$(basename "$jar")" in
        org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
        org.eclipse.core.runtime-*) start=@start ;;
        *) start= ;;
    esac
    bundles+=("reference\\:file\\:$jar$start")
done
{
    echo "osgi.framework=file\\:$framework"
    echo "osgi.bundles.defaultStartLevel=4"
    echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
} > "$eclipse/configuration/config.ini"

exec java -jar "$launcher" -application org.eclipse.ui.ide.workbench -data "$workspace" \
    -configuration "$eclipse/configuration" -consoleLog
