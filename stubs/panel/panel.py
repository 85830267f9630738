#!/usr/bin/env python3
"""Stand-in for the operator's VPN panel (a server that can't be had here), written from the app's
PanelApi and ProfileRepository, and for the VPN servers that its profiles name.

Data folder: one .ovpn file per server (its name is the file name), users.txt ("user:password"
lines) and notice.txt (the notice text; missing or empty: no notice). It is read again on every
request, so editing it changes the revision. Routes: GET api/meta.php, GET api/sync.php,
GET/POST api/notification.php, POST api/heartbeat.php, all behind the API key.
For each local port that a remote line names it plays the VPN server for the engine stand-in:
it reads a username and a password line and answers OK (keeping the session open) or AUTH_FAILED.

    python3 stubs/panel/panel.py --port 8088 --data stubs/panel/sample --api-key KEY
"""
import argparse
import base64
import datetime
import hashlib
import json
import os
import re
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

REMOTE = re.compile(r"^\s*remote\s+(\S+)(?:\s+(\d+))?(?:\s+(\S+))?", re.I | re.M)
PROTO = re.compile(r"^\s*proto\s+(\S+)", re.I | re.M)


def log(line):
    print(line, flush=True)


class Panel:
    def __init__(self, data, api_key):
        self.data, self.api_key = data, api_key
        self.seen = set()  # (device_id, hash)
        self.vpn_ports = {}
        self.lock = threading.Lock()

    def read(self, name):
        path = os.path.join(self.data, name)
        return open(path, encoding="utf-8").read() if os.path.exists(path) else ""

    def servers(self):
        out = []
        for name in sorted(f for f in os.listdir(self.data) if f.endswith(".ovpn")):
            text = self.read(name)
            remote = REMOTE.search(text)
            if not remote:
                continue
            host, port, proto = remote.group(1), remote.group(2) or "1194", remote.group(3)
            proto = proto or (PROTO.search(text).group(1) if PROTO.search(text) else "tcp")
            mtime = os.path.getmtime(os.path.join(self.data, name))
            out.append({
                "name": name[:-5],
                "updated_at": datetime.datetime.fromtimestamp(mtime).strftime("%Y-%m-%d %H:%M:%S"),
                "openvpn": {
                    "config_base64": base64.b64encode(text.encode()).decode(),
                    "remote": f"{host}:{port}",
                    "protocol": proto.lower(),
                },
            })
            if host in ("127.0.0.1", "localhost"):
                self.serve_vpn(int(port))
        return out

    def revision(self, servers):
        return hashlib.sha1(json.dumps(servers, sort_keys=True).encode()).hexdigest()[:12]

    def notice(self, device_id):
        text = self.read("notice.txt").strip()
        digest = hashlib.sha1(text.encode()).hexdigest()[:12] if text else ""
        seen = (device_id, digest) in self.seen
        return {"": True, "enabled": bool(text), "text": text, "hash": digest,
                "show": bool(text) and not seen, "already_seen": seen}

    def users(self):
        pairs = (l.split(":", 1) for l in self.read("users.txt").splitlines() if ":" in l)
        return {u.strip(): p.strip() for u, p in pairs}

    def serve_vpn(self, port):
        with self.lock:
            if port in self.vpn_ports:
                return
            listener = socket.create_server(("127.0.0.1", port))
            self.vpn_ports[port] = listener
        threading.Thread(target=self.accept_vpn, args=(listener, port), daemon=True).start()

    def accept_vpn(self, listener, port):
        while True:
            conn, _ = listener.accept()
            threading.Thread(target=self.vpn_session, args=(conn, port), daemon=True).start()

    def vpn_session(self, conn, port):
        with conn, conn.makefile("rw", encoding="utf-8", newline="\n") as f:
            user = f.readline()
            if not user:
                return  # a ping: connect, then close
            password = f.readline().rstrip("\n")
            user = user.strip()
            ok = self.users().get(user) == password
            log(f"vpn port={port} user={user} {'OK' if ok else 'AUTH_FAILED'}")
            f.write("OK\n" if ok else "AUTH_FAILED\n")
            f.flush()
            if ok:
                while f.readline():
                    pass
                log(f"vpn port={port} user={user} closed")


def handler(panel):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, *args):
            pass

        def reply(self, code, body):
            data = json.dumps(body, ensure_ascii=False).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def route(self):
            """The path and query, or None after a 401 for a wrong API key."""
            url = urlparse(self.path)
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            key = query.get("api_key") or self.headers.get("X-Api-Key", "")
            if key != panel.api_key:
                self.reply(401, {"error": "unauthorized"})
                return None, query
            return url.path.rstrip("/"), query

        def do_GET(self):
            path, query = self.route()
            if path is None:
                return
            device = query.get("device_id", "")
            if path.endswith("/api/meta.php"):
                self.reply(200, {"": True, "revision": panel.revision(panel.servers())})
            elif path.endswith("/api/sync.php"):
                servers = panel.servers()
                self.reply(200, {"": True, "revision": panel.revision(servers), "servers": servers,
                                 "notification": panel.notice(device)})
            elif path.endswith("/api/notification.php"):
                self.reply(200, panel.notice(device))
            else:
                self.reply(404, {"error": "not found"})

        def do_POST(self):
            path, _ = self.route()
            if path is None:
                return
            length = int(self.headers.get("Content-Length", "0"))
            body = json.loads(self.rfile.read(length) or b"{}")
            if path.endswith("/api/notification.php") and body.get("mark_seen"):
                panel.seen.add((body.get("device_id", ""), body.get("hash", "")))
                log(f"notice seen device={body.get('device_id', '')} hash={body.get('hash', '')}")
                self.reply(200, {"": True})
            elif path.endswith("/api/heartbeat.php"):
                fields = ("status", "server_id", "server_name", "server_ip", "profile_name", "username",
                          "device_id", "app_version")
                log("heartbeat " + " ".join(f"{k}={body.get(k, '')}" for k in fields))
                self.reply(200, {"": True})
            else:
                self.reply(404, {"error": "not found"})

    return Handler


def main():
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--port", type=int, default=8088)
    args.add_argument("--data", required=True)
    args.add_argument("--api-key", default="test-key")
    opts = args.parse_args()
    panel = Panel(opts.data, opts.api_key)
    panel.servers()  # opens the VPN server ports
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), handler(panel))
    log(f"panel listening on 127.0.0.1:{server.server_address[1]}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
