"""Stand-in for the WiYZ gateway's web interface (the JSON-RPC dispatcher behind its web pages).

WCAP's addRemoteToGateway (commands/remote/AddRemoteToGatewayCommand) logs in with a POST of
the login form to <url> (the form body is the request's "params", e.g.
"username=admin&password=admin"), keeps the cookie that sets, and then POSTs JSON-RPC calls to
<url>/testcgi/jsonDispatch: getMeshStatus (the system manager's EUI-64 is read from the entry
named "System Manager"), getDeviceAcl (the subnet id and the device list) and setDeviceAcl (the
whole device list, each device as [eui64, subnet, passkey, type, name, location, description]).
httprequest (commands/common/HttpRequestCommand) sends any request and returns the body.

This stand-in is a small http.server on 127.0.0.1. It keeps the device list setDeviceAcl sends
and shows it in the next getDeviceAcl; a wrong login sets no cookie, and calls without the
cookie are refused. A device type the gateway does not know gets the result [ 1 ], which WCAP
reads as "firmware does not support this type of device".

usage: gateway_web.py <port, 0 for any free one> [user [password [SM EUI-64 [subnet id]]]]
prints "ready <url>" when it listens.
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

TYPE_NAMES = ["Low-Voltage", "High-Voltage", "Current-In", "Current-Out"]  # 4 (WCI) has no name
DEVICE_KEYS = ["e", "s", "k", "t", "n", "l", "d"]  # eui64, subnet, passkey, type, name, location, description


class Gateway:

	def __init__(self, user="admin", password="admin", sm_eui="0019:E500:0000:1A2B", subnet="1234"):
		self.user, self.password = user, password
		self.sm_eui, self.subnet = sm_eui.upper(), int(subnet)
		self.sessions = set()
		self.devices = []  # lists in DEVICE_KEYS order, type as a number

	def login(self, form):
		fields = parse_qs(form)
		if fields.get("username") == [self.user] and fields.get("password") == [self.password]:
			token = secrets.token_hex(8)
			self.sessions.add(token)
			return token
		return None

	def dispatch(self, request):
		"""The response text of one JSON-RPC call, shaped as the gateway writes it."""
		method, rid = request.get("method"), json.dumps(request.get("id"))
		if method == "getMeshStatus":
			return ('{"jsonrpc":"2.0","result":{"MeshEnabled":1,"Devices":[{"n":"System Manager","e":"%s","st":"Joined"}]}, "id":%s}'
					% (self.sm_eui, rid))
		if method == "getDeviceAcl":
			devices = ",".join(json.dumps(dict(zip(DEVICE_KEYS, self.shown(d))), separators=(",", ":")) for d in self.devices)
			return '{"jsonrpc":"2.0","result":{"SubnetId":%d,"Reserved":0,"Devices":[%s]}, "id":%s}' % (self.subnet, devices, rid)
		if method == "setDeviceAcl":
			params = request.get("params")
			if not isinstance(params, list) or not all(isinstance(d, list) and len(d) == 7 for d in params):
				return self.error(-32602, "Invalid params", rid)
			devices = []
			for d in params:
				kind = self.device_type(d[3])
				if kind is None:
					return '{"jsonrpc":"2.0","result":[ 1 ], "id":%s}' % rid
				devices.append([str(d[0]), str(d[1]), str(d[2]), kind] + [str(v) for v in d[4:]])
			self.devices = devices
			return '{"jsonrpc":"2.0","result":[ 0 ], "id":%s}' % rid
		return self.error(-32601, "Method not found", rid)

	@staticmethod
	def shown(device):
		kind = device[3]
		return device[:3] + [TYPE_NAMES[kind] if kind < len(TYPE_NAMES) else kind] + device[4:]

	@staticmethod
	def device_type(value):
		if value in TYPE_NAMES:
			return TYPE_NAMES.index(value)
		if isinstance(value, int) or (isinstance(value, str) and value.isdigit()):
			return int(value) if 0 <= int(value) <= 4 else None
		return None

	@staticmethod
	def error(code, message, rid):
		return '{"jsonrpc":"2.0","error":{"code":%d,"message":"%s"}, "id":%s}' % (code, message, rid)


class Handler(BaseHTTPRequestHandler):

	def send(self, code, body, content_type="text/html", cookie=None):
		data = body.encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(data)))
		if cookie:
			self.send_header("Set-Cookie", "session=%s; Path=/" % cookie)
		self.end_headers()
		self.wfile.write(data)

	def session(self):
		for part in self.headers.get("Cookie", "").split(";"):
			name, _, value = part.strip().partition("=")
			if name == "session" and value in self.server.gateway.sessions:
				return value
		return None

	def do_GET(self):
		if self.path.rstrip("/") == "":
			self.send(200, '<html><body><form method="post" action="/">User <input name="username"> '
					'Password <input name="password" type="password"><input type="submit" value="Login"></form></body></html>')
		else:
			self.send(404, "<html><body>Not found</body></html>")

	def do_POST(self):
		gateway = self.server.gateway
		body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
		if self.path.rstrip("/") == "":
			token = gateway.login(body)
			if token:
				self.send(200, "<html><body>Logged in as %s</body></html>" % gateway.user, cookie=token)
			else:
				self.send(403, "<html><body>Login failed: wrong user name or password</body></html>")
		elif self.path == "/testcgi/jsonDispatch":
			try:
				request = json.loads(body)
				if not isinstance(request, dict):
					raise ValueError
			except ValueError:
				self.send(200, gateway.error(-32700, "Parse error", "null"), "application/json")
				return
			if not self.session():
				self.send(403, gateway.error(-32000, "Not logged in", json.dumps(request.get("id"))), "application/json")
				return
			self.send(200, gateway.dispatch(request), "application/json")
		else:
			self.send(404, "<html><body>Not found</body></html>")

	def log_message(self, format, *args):
		sys.stdout.write("%s\n" % (format % args))
		sys.stdout.flush()


def main():
	if len(sys.argv) < 2:
		sys.stderr.write("usage: %s <port> [user [password [SM EUI-64 [subnet id]]]]\n" % sys.argv[0])
		sys.exit(2)
	server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
	server.gateway = Gateway(*sys.argv[2:6])
	print("ready http://127.0.0.1:%d" % server.server_address[1], flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == "__main__":
	main()
