#!/usr/bin/env python3
"""Stand-in for the SMS gateway server, which can't be had here: the same API as the app's GatewayApi,
kept in memory, so the app can register, relay SMS and show its history on this machine.

    python3 stubs/gateway_server.py --port 8080

Besides the device's calls it takes what the server's other clients do: POST api/sms/send/ with the
device's token and {to_number, body, sim_subscription_id} queues an SMS for the phone to send.
"""
import argparse
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

lock = threading.Lock()
otps = {}  # phone number -> the code last handed out for it
devices = {}  # token -> {"phone", "model", "sims": {subscription id: label}}
commands = []  # oldest first


def queue(token, to_number, body, sim_subscription_id=None):
    command = {"id": len(commands) + 1, "token": token, "to_number": to_number, "body": body,
               "sim_subscription_id": sim_subscription_id, "status": "queued", "error": None,
               "handed_out": False, "created_at": time.strftime("%Y-%m-%dT%H:%M:%S")}
    commands.append(command)
    return command


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, data=None):
        payload = json.dumps({} if data is None else data).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def device(self):
        header = self.headers.get("Authorization", "")
        token = header[len("Token "):] if header.startswith("Token ") else None
        return token if token in devices else None

    def do_GET(self):
        url = urlparse(self.path)
        with lock:
            token = self.device()
            if token is None:
                return self.answer(403, {"detail": "invalid token"})
            mine = [c for c in commands if c["token"] == token]
            if url.path == "/api/sms/pending/":
                pending = [c for c in mine if not c["handed_out"]]
                for c in pending:
                    c["handed_out"] = True
                return self.answer(200, [{k: c[k] for k in ("id", "to_number", "body", "sim_subscription_id")}
                                         for c in pending])
            if url.path == "/api/sms/history/":
                query = parse_qs(url.query)
                limit = int(query.get("limit", ["20"])[0])
                offset = int(query.get("offset", ["0"])[0])
                sims = devices[token]["sims"]
                rows = [{"id": c["id"], "to_number": c["to_number"], "body": c["body"], "status": c["status"],
                         "created_at": c["created_at"], "sim_label": sims.get(c["sim_subscription_id"])}
                        for c in reversed(mine)]
                return self.answer(200, rows[offset:offset + limit])
        self.answer(404, {"detail": "not found"})

    def do_POST(self):
        path = urlparse(self.path).path
        length = int(self.headers.get("Content-Length", "0"))
        try:
            data = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"detail": "invalid JSON"})
        with lock:
            if path == "/api/device/request-otp/":
                if not data.get("phone_number"):
                    return self.answer(400, {"detail": "phone_number is required"})
                code = f"{secrets.randbelow(10 ** 6):06d}"
                otps[data["phone_number"]] = code
                return self.answer(200, {"otp_code": code})
            if path == "/api/device/verify-otp/":
                phone = data.get("phone_number")
                if not phone or otps.get(phone) != data.get("otp_code"):
                    return self.answer(400, {"detail": "invalid code"})
                del otps[phone]
                token = secrets.token_hex(20)
                devices[token] = {"phone": phone, "model": data.get("device_model"), "sims": {}}
                return self.answer(200, {"device_token": token})
            token = self.device()
            if token is None:
                return self.answer(403, {"detail": "invalid token"})
            if path == "/api/device/sims/":
                devices[token]["sims"] = {s["subscription_id"]: s.get("label") for s in data.get("sims", [])}
                devices[token]["selected"] = data.get("selected_subscription_id")
                return self.answer(200)
            if path in ("/api/sms/self-test/", "/api/sms/send/"):
                if not data.get("to_number") or not data.get("body"):
                    return self.answer(400, {"detail": "to_number and body are required"})
                command = queue(token, data["to_number"], data["body"], data.get("sim_subscription_id"))
                return self.answer(201, {"id": command["id"]})
            ack = re.fullmatch(r"/api/sms/(\d+)/ack/", path)
            if ack:
                command = next((c for c in commands if c["id"] == int(ack.group(1)) and c["token"] == token), None)
                if command is None:
                    return self.answer(404, {"detail": "no such command"})
                if data.get("status") not in ("sent", "failed", "delivered"):
                    return self.answer(400, {"detail": "status must be sent, failed or delivered"})
                command["status"], command["error"] = data["status"], data.get("error")
                if data.get("sim_subscription_id") is not None:
                    command["sim_subscription_id"] = data["sim_subscription_id"]
                return self.answer(200)
        self.answer(404, {"detail": "not found"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    print(f"gateway stand-in on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
