#!/usr/bin/env python3
"""Stand-in for the web servers 글결 calls: the player site's version.json, YouTube's oEmbed and
any page a link preview reads. Serves stubs/web/site/<Host>/ over http (80) and https (443),
oEmbed answers from videos.json and redirects from redirects.json. Started by stubs/web/up."""
import json, mimetypes, os, ssl, threading, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SITE = os.path.join(HERE, "site")


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


VIDEOS, REDIRECTS = load("videos.json"), load("redirects.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        if host == "www.youtube.com" and url.path == "/oembed":
            return self.oembed(urllib.parse.parse_qs(url.query))
        if url.path in REDIRECTS:
            self.send_response(302)
            self.send_header("Location", REDIRECTS[url.path])
            self.send_header("Content-Length", "0")
            return self.end_headers()
        top = os.path.join(SITE, host)
        path = os.path.normpath(os.path.join(top, url.path.lstrip("/")))
        if not path.startswith(top + os.sep) or not os.path.isfile(path):
            return self.reply(404, "text/plain", b"not found")
        with open(path, "rb") as f:
            self.reply(200, mimetypes.guess_type(path)[0] or "application/octet-stream", f.read())

    def oembed(self, query):
        watch = urllib.parse.urlsplit(query.get("url", [""])[0])
        video = VIDEOS.get(urllib.parse.parse_qs(watch.query).get("v", [""])[0])
        if video is None:
            return self.reply(404, "text/plain", b"Not Found")
        body = dict(video, type="video", provider_name="YouTube")
        self.reply(200, "application/json", json.dumps(body, ensure_ascii=False).encode())

    def reply(self, code, ctype, body):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def serve(port, tls=None):
    server = ThreadingHTTPServer(("0.0.0.0", port), Handler)
    if tls:
        server.socket = tls.wrap_socket(server.socket, server_side=True)
    thread = threading.Thread(target=server.serve_forever, daemon=True)
    thread.start()
    return thread


if __name__ == "__main__":
    run = os.path.join(HERE, "run")
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(run, "cert.pem"), os.path.join(run, "key.pem"))
    for thread in (serve(80), serve(443, tls)):
        thread.join()
