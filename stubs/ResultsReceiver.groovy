/*
 * Stand-in for the server that -u POSTs results to: accepts each POST on this machine, saves the body
 * as received-<n>.xml in a folder and answers 200. Port 8091 unless a second argument names another.
 * Run: java -cp "target/Assessor/lib/*" groovy.ui.GroovyMain stubs/ResultsReceiver.groovy FOLDER [PORT]
 */
import com.sun.net.httpserver.HttpServer

def folder = new File(args ? args[0] : ".")
def port = args.length > 1 ? args[1] as int : 8091
def count = 0
folder.mkdirs()
def server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
server.createContext("/") { exchange ->
    def file = new File(folder, "received-${++count}.xml")
    file.bytes = exchange.requestBody.bytes
    println "${exchange.requestMethod} ${exchange.requestURI.path}: saved ${file.length()} bytes to ${file}"
    exchange.sendResponseHeaders(200, -1)
    exchange.close()
}
server.start()
println "Receiving results at http://localhost:${port}/"
