#!/usr/bin/env python3
"""Stand-in for the Springerlink web site (www.springerlink.com), for machines that can't reach it.

The program reaches it through its own proxy setting (proxy host localhost, proxy port PORT, and
the proxy account in springerlink.json). HTTPS requests come through the proxy's CONNECT tunnel and
are served with the certificate in springerlink.pem, made for www.springerlink.com only; logins are
taken over HTTPS only.
Its books and accounts are in springerlink.json beside this file; every page is made from them.
Start: python3 stubs/springerlink.py [PORT]   (8080 by default, bound to 127.0.0.1)
"""
import base64
import json
import os
import re
import secrets
import ssl
import sys
from html import escape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "springerlink.json"), encoding="utf-8") as f:
    DATA = json.load(f)
PROXY_AUTH = "Basic " + base64.b64encode(("%(username)s:%(password)s" % DATA["proxy"]).encode("utf-8")).decode()
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "springerlink.pem"))
BOOKS = {book["id"]: book for book in DATA["books"]}
SESSIONS = {}  # session id -> account
COOKIE = "SpringerSession"
PART = re.compile(r"/content/([0-9-]+)/(?:(contents/)|(front-matter|back-matter|chapter-([0-9]+))\.pdf)?")


def page(title, body):
    return "<html><head><title>%s</title></head><body>\n%s\n</body></html>\n" % (escape(title), body)


def pdf(text):
    """A one-page PDF showing the text, with a correct xref table."""
    text = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    stream = "BT /F1 16 Tf 72 760 Td (%s) Tj ET" % text
    objects = ["<< /Type /Catalog /Pages 2 0 R >>",
               "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842]"
               " /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
               "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
               "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream.encode("cp1252")), stream)]
    out = b"%PDF-1.4\n"
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += ("%d 0 obj\n%s\nendobj\n" % (number, body)).encode("cp1252")
    xref = len(out)
    out += ("xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)).encode()
    out += "".join("%010d 00000 n \n" % offset for offset in offsets).encode()
    out += ("trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)).encode()
    return out


def home(account, note=""):
    parts = ["<h1>Welcome to SpringerLink</h1>", note,
             '<form id="LoginForm" class="hideOffScreen" action="http://www.springerlink.com/login" method="post">'
             '<input name="Username"/><input name="Password" type="password"/>'
             '<input name="ReturnUrl" type="hidden"/></form>']
    if account:
        parts.append("<a id=\"UserNameLink\" class=\"logged-in\" title='%s'>%s</a>"
                     % (escape(account["name"]), escape(account["name"])))
    if account and account["institutions"]:
        parts.append('<ul><li class="recognizedAs">Recognized As: <ul>%s</ul></li></ul>'
                     % "".join("<li>%s</li>" % escape(name) for name in account["institutions"]))
    else:
        parts.append('<p class="notRecognized">Not recognized</p>')
    return page("SpringerLink", "\n".join(parts))


def search(term):
    term = term.strip().lower()
    hits = [book for book in DATA["books"] if term in book["title"].lower() or term == book["isbn"].lower()]
    lines = ['<li class="result"><p class="itemTag">Book</p> <a class="title" href="/content/%s/">%s</a> %s</li>'
             % (book["id"], escape(book["title"]), book["isbn"]) for book in hits]
    return page("Search", '<ol id="Results">\n%s\n</ol>\n<p>%d results</p>' % ("\n".join(lines), len(hits)))


def contents(book):
    base = "/content/%s/" % book["id"]
    chapters = ['<li class="primitive contribution bookChapter"><p class="title">%s</p>'
                '<ul class="links"><li class="pdf"><a href="%schapter-%d.pdf">PDF</a></li></ul></li>'
                % (escape(title), base, number) for number, title in enumerate(book["chapters"], 1)]
    return page(book["title"], '<h1 class="title">%s</h1>\n<a href="%sfront-matter.pdf">Front Matter</a>\n'
                '<div id="ContentPrimary">\n<ul>\n%s\n</ul>\n</div>\n<a href="%sback-matter.pdf">Back Matter</a>'
                % (escape(book["title"]), base, "\n".join(chapters), base))


class Handler(BaseHTTPRequestHandler):

    def account(self):
        for cookie in self.headers.get("Cookie", "").split(";"):
            name, _, value = cookie.strip().partition("=")
            if name == COOKIE:
                return SESSIONS.get(value.strip('"'))
        return None

    def send(self, status, body, content_type="text/html; charset=utf-8", headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def tunnelled(self):
        return isinstance(self.connection, ssl.SSLSocket)

    def proxy_refused(self):
        """Answers 407 unless the request names the proxy account; tunnelled requests are past the proxy."""
        if self.tunnelled() or self.headers.get("Proxy-Authorization") == PROXY_AUTH:
            return False
        self.send(407, page("Proxy Authentication Required", "<p>The proxy asks for its account.</p>"),
                  headers=[("Proxy-Authenticate", 'Basic realm="Proxy"')])
        return True

    def do_CONNECT(self):
        if self.proxy_refused():
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        Handler(TLS.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
        self.close_connection = True

    def not_found(self):
        self.send(404, page("Not Found", "<p>The page was not found.</p>"))

    def do_GET(self):
        if self.proxy_refused():
            return
        url = urlsplit(self.path)  # a proxy request names the whole URL
        if url.path == "/":
            return self.send(200, home(self.account()))
        if url.path == "/content/":
            return self.send(200, search(parse_qs(url.query, keep_blank_values=True).get("k", [""])[0]))
        match = PART.fullmatch(url.path)
        book = BOOKS.get(match.group(1)) if match else None
        if book is None:
            return self.not_found()
        if match.group(2):
            return self.send(200, contents(book))
        part = match.group(3)
        if part is None:
            return self.send(200, page(book["title"], '<h1>%s</h1>\n<p>ISBN %s</p>\n<a href="/content/%s/contents/">'
                                       'Table of contents</a>' % (escape(book["title"]), book["isbn"], book["id"])))
        if part in ("front-matter", "back-matter"):
            return self.send(200, pdf("%s - %s" % (book["title"], part.replace("-", " ").title())), "application/pdf")
        number = int(match.group(4))
        if not 1 <= number <= len(book["chapters"]):
            return self.not_found()
        account = self.account()
        if not (account and account["institutions"]):
            return self.send(200, page("No access", "<p>You have no access to this chapter.</p>"))
        self.send(200, pdf("%s - %d %s" % (book["title"], number, book["chapters"][number - 1])), "application/pdf")

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
        if self.proxy_refused():
            return
        if urlsplit(self.path).path != "/login":
            return self.not_found()
        if not self.tunnelled():
            return self.send(403, home(None, '<p class="error">Logins are taken over HTTPS only.</p>'))
        username, password = form.get("Username", [""])[0], form.get("Password", [""])[0]
        for account in DATA["accounts"]:
            if account["username"] == username and account["password"] == password:
                session = secrets.token_hex(16)
                SESSIONS[session] = account
                return self.send(200, home(account), headers=[("Set-Cookie", "%s=%s; Path=/" % (COOKIE, session))])
        self.send(200, home(None, '<p class="error">Wrong user name or password.</p>'))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("Springerlink stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
