#!/usr/bin/env python3
"""Stand-in for the servers the Yomi demo app calls; none of them can be had here, so this one
program answers all of them on 127.0.0.1 (http on port 80, https on port 443), by Host header:

  torvavik   sign-in (OAuth password grant), user info, games, recommend tags, products,
             buy product (the order is created and stays unpaid), activity popup, and an
             organizer's move of an activity's end (/api/update-activity-popup)
  merchant   /GetCode (game auth code), /GetUserInfoWithoutAuth (balance)
  games      a game's gameUrl with a valid platAuthCode redirects to its page with a data parameter,
             except for a game marked "maintenance" in data.json, whose gameUrl answers a 503 page
  cdn        images, posters, banner videos and offline package zips (made in code at start); a byte
             range from an offset is served as 206; a URL marked ?fail-first=<any> answers 503 to its
             first request, and one marked ?slow=<any> sends its body in ten pieces a third of a
             second apart (so tests can see a download retried, or paused and resumed)
  activity   the activity pages
  updates    /demo_apk/version.json and /demo_apk/YomiDemo.apk

The file servers (cdn, activity, updates) also store a file PUT to them, such as a newer version.json.

Accounts, games, products and activities are in data.json beside this file; the host names are in
hosts beside it. At start it makes, when missing, a certificate for those names and a PKCS12 trust
store (truststore.p12, password changeit) in --dir. Run: python3 stubs/standin.py [--dir DIR]
"""
import argparse
import hashlib
import http.server
import io
import json
import os
import re
import secrets
import shutil
import ssl
import struct
import subprocess
import threading
import time
import urllib.parse
import zipfile
import zlib
from datetime import datetime, timezone
from html import escape

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN_SECONDS = 7 * 24 * 3600
CODE_SECONDS = 300

with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ACCOUNTS = {a["name"]: a for a in DATA["accounts"]}
APPS = {a["clientId"]: a for a in DATA["applications"]}
TAGS = {t["name"]: t for t in DATA["tags"]}
GAMES = {g["name"]: g for g in DATA["games"]}
PRODUCTS = {p["name"]: p for p in DATA["products"]}
BALANCES = dict(DATA["merchant"]["balances"])

lock = threading.Lock()
sessions = {}      # account name -> its one valid session
tokens = {}        # access or id token -> account name; old ones are kept to say why they fail
auth_codes = {}    # merchant game auth code -> (user id, expiry)
game_sessions = {} # redirect data -> (user id, game name)
popup_state = {}   # (user id, activity id) -> {"read": bool, "dismissed": bool}
payments = []
failed_once = set() # cdn URLs marked ?fail-first that have had their failure
FILES = {}         # (host, path) -> (content type, bytes)


def now_iso():
    return datetime.now(timezone.utc).astimezone().isoformat(timespec="seconds")


# ---- generated files ----------------------------------------------------------------------------

def png(width, height, seed):
    """A PNG of the colour derived from seed, with a lighter diagonal band."""
    h = hashlib.md5(seed.encode()).digest()
    base, light = bytes(h[:3]), bytes(min(255, c + 90) for c in h[:3])
    rows = b"".join(b"\0" + b"".join(light if abs(x - y * width // height) < width // 8 else base
                                     for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def mp4():
    """An MP4 container (ftyp and moov) with no tracks: no video codec is at hand here."""
    matrix = struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    mvhd = struct.pack(">IIIII", 0, 0, 0, 1000, 0) + struct.pack(">IH", 0x10000, 0x100) + bytes(10) \
        + matrix + bytes(24) + struct.pack(">I", 1)
    box = lambda kind, body: struct.pack(">I", 8 + len(body)) + kind + body
    return box(b"ftyp", b"isom" + struct.pack(">I", 0x200) + b"isomiso2mp41") + box(b"moov", box(b"mvhd", mvhd))


def zip_bytes(entries):
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name, body in entries.items():
            z.writestr(name, body)
    return out.getvalue()


GAME_JS = """function yomiCall(name) {
  if (window.yomi && typeof window.yomi[name] === 'function') window.yomi[name]();
}
window.onBalanceUpdate = function () {
  document.getElementById('balance').textContent = 'Balance updated ' + new Date().toLocaleTimeString();
};
window.addEventListener('load', function () {
  var data = new URLSearchParams(location.search).get('data');
  document.getElementById('session').textContent = data ? 'Session ' + data.slice(0, 8) : 'No session';
  yomiCall('resLoadedEvent');
  yomiCall('hideSplash');
});
"""


def game_html(game):
    return f"""<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>{escape(game["displayName"])}</title><script src="game.js"></script></head>
<body style="background:#16213b;color:#fff;font-family:sans-serif;text-align:center">
<h1>{escape(game["displayName"])}</h1><p>{escape(game["detail"])}</p>
<p id="session"></p><p id="balance"></p>
<button onclick="yomiCall('insufficient')">Top up</button>
<button onclick="yomiCall('closeGame')">Exit</button>
</body></html>
"""


def error_html(message):
    return f"""<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Error</title></head><body style="font-family:sans-serif;text-align:center">
<h2>{escape(message)}</h2>
<button onclick="if (window.yomi && window.yomi.closeGame) window.yomi.closeGame()">Close</button>
</body></html>
"""


def activity_html(activity):
    links = "".join(f'<li><a href="yomidemo://play-game?name={urllib.parse.quote(n)}">'
                    f'{escape(GAMES[n]["displayName"])}</a></li>' for n in activity["games"] if n in GAMES)
    return f"""<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>{escape(activity["activityName"])}</title></head><body style="font-family:sans-serif">
<h1>{escape(activity["activityName"])}</h1><p>Until {escape(activity["endAt"])}</p><ul>{links}</ul>
</body></html>
"""


def add_file(url, content_type, body):
    if url:
        parts = urllib.parse.urlsplit(url)
        FILES[(parts.hostname, parts.path)] = (content_type, body)


def make_files():
    for game in DATA["games"]:
        add_file(game["image"], "image/png", png(256, 256, game["name"]))
        add_file(game.get("bannerBackgroundImage"), "image/png", png(640, 360, game["name"] + "-banner"))
        add_file(game.get("trendingIcon"), "image/png", png(256, 256, game["name"] + "-trending"))
        add_file(game.get("videoUrl"), "video/mp4", mp4())
        add_file(game.get("offlinePackageUrl"), "application/zip",
                 zip_bytes({"index.html": game_html(game), "game.js": GAME_JS}))
    for product in DATA["products"]:
        add_file(product["image"], "image/png", png(128, 128, product["name"]))
    for account in DATA["accounts"]:
        add_file(account["avatar"], "image/png", png(96, 96, account["name"]))
    for activity in DATA["activities"]:
        add_file(activity["imageUrl"], "image/png", png(600, 800, activity["activityName"]))
        add_file(activity["pageUrl"], "text/html; charset=utf-8", activity_html(activity).encode())
    update = DATA["update"]
    add_file("https://updates.example/demo_apk/version.json", "application/json", json.dumps(update).encode())
    add_file("https://updates.example/demo_apk/YomiDemo.apk", "application/vnd.android.package-archive",
             zip_bytes({"META-INF/MANIFEST.MF": "Manifest-Version: 1.0\n",
                        "stand-in.txt": "Stand-in update %(versionName)s (%(versionCode)d)\n" % update}))


# ---- torvavik -----------------------------------------------------------------------------------

def sign_in(form):
    app = APPS.get(form.get("client_id", ""))
    if app is None:
        return 400, {"error": "invalid_client", "error_description": "Invalid client_id"}
    if form.get("grant_type") != "password":
        return 400, {"error": "unsupported_grant_type", "error_description": "Grant type not supported"}
    account = ACCOUNTS.get(form.get("username", ""))
    if account is None or account["password"] != form.get("password"):
        return 400, {"error": "invalid_grant", "error_description": "Invalid username or password"}
    session = {"access_token": secrets.token_hex(24), "id_token": secrets.token_hex(24),
               "refresh_token": secrets.token_hex(24), "expires": time.time() + TOKEN_SECONDS,
               "application": app}
    with lock:
        sessions[account["name"]] = session  # the account's older tokens stop being valid
        for kind in ("access_token", "id_token"):
            tokens[session[kind]] = account["name"]
    return 200, {"access_token": session["access_token"], "id_token": session["id_token"],
                 "refresh_token": session["refresh_token"], "token_type": "Bearer",
                 "expires_in": TOKEN_SECONDS, "scope": form.get("scope") or "openid profile"}


def authorize(headers, kinds=("access_token",)):
    """The signed-in account and its session, or an error message for the token."""
    token = headers.get("Authorization", "").removeprefix("Bearer ").strip()
    with lock:
        name = tokens.get(token)
        session = sessions.get(name)
    if name is None:
        return None, None, "Authorization expired: the token is invalid"
    if not any(session[kind] == token for kind in kinds):
        return None, None, "Authorization expired: the account has signed in elsewhere"
    if session["expires"] < time.time():
        return None, None, "Authorization expired: the token has expired"
    return ACCOUNTS[name], session, None


def user_info(account, session, issuer):
    return {"sub": account["id"], "iss": issuer, "aud": session["application"]["clientId"],
            "name": account["displayName"], "nickname": account["nickname"], "picture": account["avatar"],
            "email": account["email"], "address": account["address"], "phone": account["phone"]}


def flag(query, name):
    value = query.get(name)
    return None if value is None else value.lower() == "true"


def page(items, query):
    """Casdoor-like list: field/value filter, sortField/sortOrder, then page p of pageSize."""
    field, value = query.get("field", ""), query.get("value", "").lower()
    if field and value:
        items = [i for i in items if value in str(i.get(field, "")).lower()]
    sort_field = query.get("sortField", "")
    if sort_field:
        items = sorted(items, key=lambda i: (i.get(sort_field) is None, i.get(sort_field) or 0),
                       reverse=query.get("sortOrder") == "descend")
    total = len(items)
    try:
        p, size = int(query["p"]), int(query["pageSize"])
        items = items[(p - 1) * size:p * size] if p > 0 and size > 0 else items
    except (KeyError, ValueError):
        pass
    return items, total


def list_games(owner, query):
    games = []
    for game in DATA["games"]:
        checks = {"hasVideo": bool(game.get("videoUrl")), "hasRecommendTags": bool(game["recommendTags"]),
                  "isHot": bool(game["isHot"]), "isNew": bool(game["isNew"]), "isBanner": bool(game["isBanner"]),
                  "isHotOrNew": bool(game["isHot"] or game["isNew"])}
        if all(flag(query, k) in (None, v) for k, v in checks.items()):
            names = [TAGS[t]["displayName"] for t in game["recommendTags"] if t in TAGS]
            games.append(dict(game, owner=owner, recommendTagsDisplayName=names))
    return page(games, query)


def buy(account, owner, query):
    product_id = query.get("id", "")
    product = PRODUCTS.get(product_id.split("/", 1)[-1])
    if product is None or not product_id.startswith(owner + "/"):
        return {"status": "error", "msg": f"The product: {product_id} does not exist"}
    if query.get("providerName") != "provider_dummy":
        return {"status": "error", "msg": f"The provider: {query.get('providerName', '')} does not exist"}
    payment = {"owner": owner, "name": "payment_" + secrets.token_hex(6), "createdTime": now_iso(),
               "displayName": query.get("displayName") or product["displayName"], "provider": "provider_dummy",
               "type": "Dummy", "productName": product["name"], "productDisplayName": product["displayName"],
               "detail": product["detail"], "tag": product["tag"], "currency": product["currency"],
               "price": product["price"], "returnUrl": product["returnUrl"], "isRecharge": product["isRecharge"],
               "user": account["name"], "personName": account["displayName"], "personIdCard": "",
               "personEmail": account["email"], "personPhone": account["phone"], "invoiceType": "",
               "invoiceTitle": "", "invoiceTaxId": "", "invoiceRemark": "", "invoiceUrl": "",
               "outOrderId": secrets.token_hex(8), "payUrl": product["returnUrl"], "successUrl": "",
               "state": "Created", "message": ""}
    with lock:
        payments.append(payment)  # the dummy provider never pays it: the order stays "Created"
    return {"status": "ok", "msg": "", "data": payment}


def current_activity(account):
    now = datetime.now(timezone.utc)
    parse = lambda s: datetime.fromisoformat(s.replace("Z", "+00:00"))
    running = [a for a in DATA["activities"] if parse(a["startAt"]) <= now < parse(a["endAt"])]
    if not running:
        return None
    activity = max(running, key=lambda a: parse(a["startAt"]))
    with lock:
        state = popup_state.get((account["id"], activity["id"]), {"read": False, "dismissed": False})
    return {k: activity[k] for k in ("id", "activityName", "imageUrl", "pageUrl", "endAt")} | state


def torvavik(h, method, path, query, body):
    if method == "POST" and path == "/api/login/oauth/access_token":
        if h.headers.get("Content-Type", "").startswith("application/json"):
            form = json.loads(body or b"{}")
        else:
            form = dict(urllib.parse.parse_qsl(body.decode()))
        return h.send_json(*sign_in(form))
    routes = {("GET", "/api/userinfo"), ("GET", "/api/get-games"), ("GET", "/api/get-recommend-tags"),
              ("GET", "/api/get-products"), ("POST", "/api/buy-product"),
              ("GET", "/api/get-current-activity-popup"), ("POST", "/api/save-activity-popup-user-state"),
              ("POST", "/api/update-activity-popup")}
    if (method, path) not in routes:
        return h.send_json(404, {"status": "error", "msg": f"Unknown API: {method} {path}"})
    kinds = ("access_token", "id_token") if path == "/api/userinfo" else ("access_token",)
    account, session, error = authorize(h.headers, kinds)
    if error:
        return h.send_json(401, {"status": "error", "msg": error})
    if path == "/api/userinfo":
        scheme = "https" if h.server.server_port == 443 else "http"
        return h.send_json(200, user_info(account, session, f"{scheme}://{h.host}"))
    owner = session["application"]["organization"]
    if query.get("owner", owner) != owner:
        return h.send_json(200, {"status": "error", "msg": f"Unauthorized operation for owner {query['owner']}"})
    if path == "/api/get-games":
        games, total = list_games(owner, query)
        return h.send_json(200, {"status": "ok", "msg": "", "data": games, "data2": total})
    if path == "/api/get-recommend-tags":
        return h.send_json(200, {"status": "ok", "msg": "", "data": [dict(t, owner=owner) for t in DATA["tags"]]})
    if path == "/api/get-products":
        products, total = page([dict(p, owner=owner) for p in DATA["products"]], query)
        return h.send_json(200, {"status": "ok", "msg": "", "data": products, "data2": total})
    if path == "/api/buy-product":
        return h.send_json(200, buy(account, owner, query))
    if path == "/api/get-current-activity-popup":
        return h.send_json(200, {"status": "ok", "msg": "", "data": current_activity(account)})
    request = json.loads(body or b"{}")
    activity_id = request.get("activityId")
    activity = next((a for a in DATA["activities"] if a["id"] == activity_id), None)
    if activity is None:
        return h.send_json(200, {"status": "error", "msg": f"The activity: {activity_id} does not exist"})
    if path == "/api/update-activity-popup":  # the organizer moves the activity's end
        with lock:
            activity["endAt"] = request.get("endAt", activity["endAt"])
        return h.send_json(200, {"status": "ok", "msg": "", "data": {"activityId": activity_id, "endAt": activity["endAt"]}})
    with lock:
        state = popup_state.setdefault((account["id"], activity_id), {"read": False, "dismissed": False})
        state["read"] |= request.get("read") is True
        state["dismissed"] |= request.get("dismissed") is True
        result = dict(state, activityId=activity_id)
    return h.send_json(200, {"status": "ok", "msg": "", "data": result})


# ---- merchant, games, files ---------------------------------------------------------------------

def merchant(h, method, path, query, body):
    if method != "POST" or path not in ("/GetCode", "/GetUserInfoWithoutAuth"):
        return h.send_json(404, {"code": 404, "msg": f"Unknown API: {method} {path}", "data": None})
    try:
        request = json.loads(body or b"{}")
    except ValueError:
        return h.send_json(200, {"code": 400, "msg": "Invalid JSON body", "data": None})
    user_id = (request.get("platUserId") if path == "/GetCode" else request.get("userUid")) or ""
    if not user_id.strip():
        return h.send_json(200, {"code": 400, "msg": "User ID is required", "data": None})
    with lock:
        balance = BALANCES.get(user_id)
        if balance is not None and path == "/GetCode":
            code = secrets.token_hex(16)
            auth_codes[code] = (user_id, time.time() + CODE_SECONDS)
    if balance is None:
        return h.send_json(200, {"code": 1004, "msg": f"Player not found: {user_id}", "data": None})
    if path == "/GetCode":
        return h.send_json(200, {"code": 200, "msg": "success", "data": {"code": code, "expiresIn": CODE_SECONDS}})
    return h.send_json(200, {"code": 200, "msg": "success", "data": {"userUid": user_id, "balance": balance}})


def games(h, method, path, query, body):
    name, _, rest = path.strip("/").partition("/")
    game = GAMES.get(name)
    if method != "GET" or game is None:
        return h.send_body(404, "text/html; charset=utf-8", error_html("Game not found").encode())
    if rest == "" and game.get("maintenance"):
        return h.send_body(503, "text/html; charset=utf-8", error_html("Game is under maintenance").encode())
    if rest == "":
        with lock:
            user_id, expires = auth_codes.get(query.get("platAuthCode", ""), (None, 0))
        if user_id is None or expires < time.time() or query.get("platUserId", user_id) != user_id:
            return h.send_body(401, "text/html; charset=utf-8", error_html("Game authorization failed").encode())
        data = secrets.token_urlsafe(24)
        with lock:
            game_sessions[data] = (user_id, name)
        target = urllib.parse.urlencode({"data": data, "lang": query.get("lang", "en")})
        return h.send_body(302, "text/plain", b"", {"Location": f"/{name}/index.html?{target}"})
    if rest == "index.html":
        with lock:
            valid = query.get("data") in game_sessions
        if not valid:
            return h.send_body(401, "text/html; charset=utf-8", error_html("Game session is invalid").encode())
        return h.send_body(200, "text/html; charset=utf-8", game_html(game).encode())
    if rest == "game.js":
        return h.send_body(200, "application/javascript", GAME_JS.encode())
    return h.send_body(404, "text/html; charset=utf-8", error_html("Not found").encode())


def files(h, method, path, query, body):
    if method == "PUT":  # publishing a file, such as a new version.json on the update server
        with lock:
            FILES[(h.host, path)] = (h.headers.get("Content-Type", "application/octet-stream"), body)
        return h.send_body(201, "text/plain", b"Stored")
    found = FILES.get((h.host, path))
    if method != "GET" or found is None:
        return h.send_body(404, "text/plain", b"Not found")
    if "fail-first" in query:
        with lock:
            first = h.path not in failed_once
            failed_once.add(h.path)
        if first:
            return h.send_body(503, "text/plain", b"Busy, try again")
    content_type, data = found
    status, headers = 200, {}
    offset = re.fullmatch(r"bytes=(\d+)-", h.headers.get("Range", ""))
    if offset and int(offset[1]) < len(data):
        start = int(offset[1])
        status, headers = 206, {"Content-Range": f"bytes {start}-{len(data) - 1}/{len(data)}"}
        data = data[start:]
    return h.send_body(status, content_type, data, headers, pause=1 / 3 if "slow" in query else 0)


SERVICES = {"torvavik": torvavik, "merchant": merchant, "games": games,
            "cdn": files, "activity": files, "updates": files}


class Handler(http.server.BaseHTTPRequestHandler):
    def handle_request(self):
        self.host = self.headers.get("Host", "").split(":")[0].lower()
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        service = SERVICES.get(DATA["hosts"].get(self.host))
        if service is None:
            return self.send_body(404, "text/plain", f"Unknown host {self.host}".encode())
        service(self, self.command, url.path, query, body)

    do_GET = do_POST = do_PUT = handle_request

    def send_json(self, status, value):
        self.send_body(status, "application/json; charset=utf-8", json.dumps(value).encode())

    def send_body(self, status, content_type, body, headers=None, pause=0):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        if not pause:
            return self.wfile.write(body)
        step = -(-len(body) // 10)
        for start in range(0, len(body), step):
            if start:
                time.sleep(pause)
            self.wfile.write(body[start:start + step])


# ---- start --------------------------------------------------------------------------------------

class Server(http.server.ThreadingHTTPServer):
    request_queue_size = 64  # the app loads many images at once
    daemon_threads = True


def make_certificate(directory):
    """A self-signed certificate for every name in hosts, and a trust store holding it."""
    cert, key, store = (os.path.join(directory, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    hosts_file = os.path.join(HERE, "hosts")
    if all(map(os.path.exists, (cert, key, store))) and os.path.getmtime(cert) >= os.path.getmtime(hosts_file):
        return cert, key
    os.makedirs(directory, exist_ok=True)
    with open(hosts_file) as f:
        names = sorted({n for line in f if not line.startswith("#") for n in line.split()[1:]})
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                    "-subj", "/CN=Yomi stand-in", "-keyout", key, "-out", cert,
                    "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in names)],
                   check=True, capture_output=True)
    keytool = os.path.join(os.environ["JAVA_HOME"], "bin", "keytool") if "JAVA_HOME" in os.environ \
        else shutil.which("keytool")
    temp = store + ".tmp"
    if os.path.exists(temp):
        os.remove(temp)
    subprocess.run([keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                    "-keystore", temp, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    os.replace(temp, store)  # whole, so a waiting JVM never reads half a store
    return cert, key


def exit_with_parent(parent):
    """A stand-in started by a test run ends with it, even when that run is killed."""
    while os.getppid() == parent:
        time.sleep(1)
    os._exit(0)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the Yomi demo app's servers")
    parser.add_argument("--dir", default="target/standin", help="where the certificate and trust store go")
    args = parser.parse_args()
    cert, key = make_certificate(args.dir)
    make_files()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    http_server = Server(("127.0.0.1", 80), Handler)
    https_server = Server(("127.0.0.1", 443), Handler)
    # The handshake runs in each request's thread, so one slow client does not hold up the rest.
    https_server.socket = context.wrap_socket(https_server.socket, server_side=True,
                                              do_handshake_on_connect=False)
    threading.Thread(target=http_server.serve_forever, daemon=True).start()
    threading.Thread(target=exit_with_parent, args=(os.getppid(),), daemon=True).start()
    print(f"stand-in listening on 127.0.0.1:80 and :443, trust store {args.dir}/truststore.p12", flush=True)
    https_server.serve_forever()


if __name__ == "__main__":
    main()
