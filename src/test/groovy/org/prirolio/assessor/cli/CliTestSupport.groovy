/*
 * Runs the assessor as a process (java, the test classpath, Assessor) with a temporary application
 * folder as its working directory, and lays out the test content in it.
 */
package org.prirolio.assessor.cli

class CliTestSupport {
    File app
    File target

    CliTestSupport() {
        app = File.createTempDir("assessor", "")
        target = new File(app, "target")
        target.mkdirs()
        new File(target, "sshd").text = "PermitRootLogin no\n"
        new File(target, "other").text = "Other\n"
        ["config", "benchmarks", "reports"].each { new File(app, it).mkdirs() }
        new File(app, "config/assessor-cli.properties").text = "vdd.feed.url=http://localhost:1/none.xml\n"
    }

    /** Copies a test content file into the benchmarks folder, with TARGET pointing at the target files. */
    File content(String name, String as = name, Map replacements = [:]) {
        def text = getClass().getResource("/content/${name}").text.replace("TARGET", target.path)
        replacements.each { k, v -> text = text.replace(k, v) }
        def f = new File(app, "benchmarks/${as}")
        f.text = text
        return f
    }

    Map run(List<String> args, String input = "") {
        def command = [System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                       "org.prirolio.assessor.cli.Assessor"] + args
        def process = new ProcessBuilder(command).directory(app).redirectErrorStream(true).start()
        process.outputStream.withStream { it.write(input.bytes) }
        def out = process.inputStream.text
        return [exit: process.waitFor(), out: out]
    }
}
