#!/usr/bin/env python3
"""Stand-in for the app's backend: a small working server for the endpoints of PandoraApiService.

Not the real backend. It serves on 127.0.0.1 with its state in memory, seeded from a JSON file
(see seed.example.json), and computes every answer from that state and the request. It prints one
line per request with its answer.

    python3 stubs/backend.py PORT SEED.json

Seed keys:
  enrollment_tokens   {token: {holder_email, holder_display_name, partner_email,
                                partner_display_name, approved_packages: [package, ...]}}
  inventory_codes     [open six-digit sync code, ...]
  decisions           {package: the partner's standing decision, e.g. "APPROVED_VISIBLE"}
  revoked_enrollments [enrollment token whose devices report REVOKED, ...]
"""
import json
import re
import secrets
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

APPROVED, PENDING, DENIED = "APPROVED_VISIBLE", "PENDING_REVIEW", "DENIED_HIDDEN"


class State:
    def __init__(self, seed):
        self.tokens = seed.get("enrollment_tokens", {})
        self.codes = set(seed.get("inventory_codes", []))
        self.decisions = seed.get("decisions", {})
        self.revoked = set(seed.get("revoked_enrollments", []))
        self.devices = {}
        self.inventories = {}


def now_iso():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def package_json(device_id, pkg):
    keys = ("package_name", "app_label", "status", "owner_approved", "partner_approved", "discovered_at", "decided_at")
    return {"device_id": device_id, **{k: pkg.get(k) for k in keys}}


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, *args):
        pass

    def answer(self, code, body=None, headers=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(code)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"backend: {self.command} {self.path} -> {code} {data.decode()[:160]}", flush=True)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length) or b"{}")

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def do_PUT(self):
        self.route()

    def route(self):
        url = urlparse(self.path)
        path = url.path
        if self.command == "POST" and path == "/v1/devices/enroll":
            return self.enroll(self.body())
        match = re.fullmatch(r"/v1/inventory/sync/([^/]+)", path)
        if self.command == "POST" and match:
            return self.inventory(match.group(1), self.body())
        match = re.fullmatch(r"/v1/devices/([^/]+)/(.+)", path)
        if not match:
            return self.answer(404, {"error": "not found"})
        device_id, rest = match.group(1), match.group(2)
        device = self.state.devices.get(device_id)
        if device is None or self.headers.get("Authorization") != f"Bearer {device['token']}":
            return self.answer(401, {"error": "unauthorized"})
        self.device(device_id, device, rest, parse_qs(url.query))

    def enroll(self, body):
        grant = self.state.tokens.get(body.get("enrollment_token"))
        if grant is None:
            return self.answer(401, {"error": "unknown enrollment token"})
        device_id, token = uuid.uuid4().hex[:12], secrets.token_hex(16)
        packages = {
            name: {"package_name": name, "app_label": None, "status": APPROVED, "owner_approved": True,
                   "partner_approved": True, "discovered_at": now_iso(), "decided_at": now_iso()}
            for name in grant.get("approved_packages", [])
        }
        self.state.devices[device_id] = {
            "token": token, "enrollment_token": body["enrollment_token"], "serial": body.get("hardware_serial"),
            "fcm_token": body.get("fcm_token"), "packages": packages, "domains": {},
        }
        answer = {"device_id": device_id, "token": token, "approved_packages": list(packages)}
        for key in ("holder_email", "partner_email", "holder_display_name", "partner_display_name"):
            answer[key] = grant.get(key)
        self.answer(200, answer, {"x-device-token": token})

    def inventory(self, code, body):
        if code not in self.state.codes:
            return self.answer(404, {"error": "unknown or used sync code"})
        self.state.codes.discard(code)
        self.state.inventories[code] = body.get("packages", [])
        self.answer(200, {"received": len(self.state.inventories[code])})

    def device(self, device_id, device, rest, query):
        packages, domains = device["packages"], device["domains"]
        if self.command == "PUT" and rest == "fcm-token":
            device["fcm_token"] = self.body().get("fcm_token")
            return self.answer(204)
        if self.command == "POST" and rest == "events/package-installed":
            event = self.body()
            name = event["package_name"]
            # The app has already let a welfare app through, so it stands approved.
            status = APPROVED if event.get("is_welfare_exempt") else self.state.decisions.get(name, PENDING)
            packages[name] = {
                "package_name": name, "app_label": event.get("app_label"), "status": status,
                "owner_approved": status == APPROVED, "partner_approved": status == APPROVED,
                "discovered_at": now_iso(), "decided_at": None if status == PENDING else now_iso(),
                "installed_at": event.get("installed_at"), "rationale_note": event.get("rationale_note"),
                "is_welfare_exempt": event.get("is_welfare_exempt"),
                "request_partner_review": event.get("request_partner_review"),
                "user_confirmed": event.get("user_confirmed"),
            }
            return self.answer(201, package_json(device_id, packages[name]))
        if self.command == "GET" and rest == "packages":
            wanted = query.get("status", [None])[0]
            listed = [package_json(device_id, p) for p in packages.values() if wanted in (None, p["status"])]
            return self.answer(200, {"packages": listed})
        if self.command == "GET" and rest == "status":
            revoked = device["enrollment_token"] in self.state.revoked
            return self.answer(200, {"device_id": device_id, "status": "REVOKED" if revoked else "ACTIVE"})
        if self.command == "GET" and rest == "request-queue":
            queue = [{"package_name": p["package_name"], "app_label": p["app_label"], "status": p["status"],
                      "cancellable": p["status"] == PENDING, "returnable": p["status"] == APPROVED}
                     for p in packages.values() if p["status"] in (PENDING, APPROVED)]
            return self.answer(200, {"packages": queue, "domains": list(domains.values())})
        if self.command == "POST" and rest == "web-domains/request":
            event = self.body()
            raw = event["raw_url_or_domain"].strip()
            host = urlparse(raw if "://" in raw else f"http://{raw}").hostname or raw
            domain_id = uuid.uuid4().hex[:8]
            domains[domain_id] = {"id": domain_id, "domain_pattern": host, "status": PENDING,
                                  "cancellable": True, "rationale_note": event.get("rationale_note")}
            return self.answer(201, domains[domain_id])
        match = re.fullmatch(r"web-domains/([^/]+)/cancel", rest)
        if self.command == "POST" and match:
            domain = domains.get(match.group(1))
            if domain is None:
                return self.answer(404, {"error": "no such request"})
            if domain["status"] != PENDING:
                return self.answer(409, {"error": "not pending"})
            del domains[match.group(1)]
            return self.answer(204)
        match = re.fullmatch(r"packages/([^/]+)/(cancel|return)", rest)
        if self.command == "POST" and match:
            name, step = unquote(match.group(1)), match.group(2)
            pkg = packages.get(name)
            if pkg is None:
                return self.answer(404, {"error": "no such package"})
            if step == "cancel":
                if pkg["status"] != PENDING:
                    return self.answer(409, {"error": "not pending"})
                del packages[name]
                pkg["status"] = "WITHDRAWN"
            else:
                if pkg["status"] != APPROVED:
                    return self.answer(409, {"error": "not approved"})
                pkg.update(status=DENIED, owner_approved=False, partner_approved=False, decided_at=now_iso())
            return self.answer(200, package_json(device_id, pkg))
        self.answer(404, {"error": "not found"})


def main():
    port, seed_file = int(sys.argv[1]), sys.argv[2]
    with open(seed_file) as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"backend: serving on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
