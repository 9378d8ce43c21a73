/*
 * Stand-in for the vulnerability definitions feed that -vdd downloads from: serves the files of a
 * folder over HTTP on this machine, GET /oval/<file name>, on port 8090 unless a second argument
 * names another. Run: java -cp "target/Assessor/lib/*" groovy.ui.GroovyMain stubs/FeedServer.groovy FOLDER [PORT]
 */
import com.sun.net.httpserver.HttpServer

def folder = new File(args ? args[0] : ".")
def port = args.length > 1 ? args[1] as int : 8090
def server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
server.createContext("/oval/") { exchange ->
    def file = new File(folder, exchange.requestURI.path.substring("/oval/".length()))
    byte[] body = (file.isFile() && file.parentFile.canonicalPath == folder.canonicalPath) ? file.bytes : null
    println "${exchange.requestMethod} ${exchange.requestURI.path}: ${body != null ? 200 : 404}"
    exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1)
    if (body != null) exchange.responseBody.write(body)
    exchange.close()
}
server.start()
println "Serving ${folder.canonicalPath} at http://localhost:${port}/oval/"
