#!/usr/bin/env python3
"""Stand-in for the radio server that the sample playlist names; the real one can't be had.

Serves on localhost (port from the first argument, default 8408):
  /radio.m3u      the playlist: the interview file and the live stream
  /interview.mp3  a remote audio file (interview.mp3 beside this script)
  /live           a live stream: the interview looped, with icy-* headers, until the client leaves
  /7.html         the SHOUTcast status line of /live: listeners now, status, peak, max, unique, bitrate, song
  /page.html      an HTML page (a type the app refuses to download)
Anything else is 404.
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8408
HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, 'interview.mp3'), 'rb') as f:
    INTERVIEW = f.read()
MAX_LISTENERS = 32
BITRATE = 128
SONG = 'Interview'

lock = threading.Lock()
listeners = 0
peak = 0
unique = set()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def send(self, status, content_type, body, headers=()):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        base = 'http://localhost:%d' % PORT
        if self.path == '/radio.m3u':
            text = '#EXTM3U\n#EXTINF:3,Interview\n%s/interview.mp3\n#EXTINF:-1,Radio Live\n%s/live\n' % (base, base)
            self.send(200, 'audio/x-mpegurl', text.encode())
        elif self.path == '/interview.mp3':
            self.send(200, 'audio/mpeg', INTERVIEW)
        elif self.path == '/live':
            self.stream()
        elif self.path == '/7.html':
            with lock:
                line = '%d,1,%d,%d,%d,%d,%s' % (listeners, peak, MAX_LISTENERS, len(unique), BITRATE, SONG)
            self.send(200, 'text/html', ('<html><body>%s</body></html>' % line).encode())
        elif self.path == '/page.html':
            self.send(200, 'text/html', b'<html><body>Not audio</body></html>')
        else:
            self.send(404, 'text/plain', b'Not found')

    def stream(self):
        global listeners, peak
        self.send_response(200)
        self.send_header('Content-Type', 'audio/mpeg')
        self.send_header('icy-name', 'Radio Live')
        self.send_header('icy-description', 'Live from the radio server')
        self.send_header('icy-br', str(BITRATE))
        self.end_headers()
        if self.command == 'HEAD':
            return
        with lock:
            listeners += 1
            peak = max(peak, listeners)
            unique.add(self.client_address[0])
        try:
            while True:  # paced like a live stream, 16 KiB a quarter second
                for start in range(0, len(INTERVIEW), 16384):
                    self.wfile.write(INTERVIEW[start:start + 16384])
                    time.sleep(0.25)
        except OSError:
            pass
        finally:
            with lock:
                listeners -= 1

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer.daemon_threads = True
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
