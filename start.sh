#!/usr/bin/env bash
# Builds the plug-in and starts it on the stand-in host (stubs/: com.atlassian.jira.startup.Launcher):
# a local PostgreSQL for ActiveObjects, the plug-in served on http://127.0.0.1:${RAVEN_PORT:-2990}/. Ctrl-C stops it.
set -euo pipefail
cd "$(dirname "$0")"

.ci/postgres

mvn -B -q install -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/start.cp -pl 007_raven
exec java --add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED \
    -Draven.db.url="${RAVEN_DB_URL:-jdbc:postgresql://127.0.0.1:5432/raven}" -Draven.db.user=raven -Draven.db.password=raven \
    -Draven.port="${RAVEN_PORT:-2990}" -Draven.home="${RAVEN_HOME:-$PWD/target/raven-home}" \
    -cp "007_raven/target/classes:$(cat 007_raven/target/start.cp)" com.atlassian.jira.startup.Launcher
