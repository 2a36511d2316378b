"""Stand-in for a WiYZ remote's console port (WCAP's "WiYZ Remote" mode, RemoteDispatcher) and,
with the option "orw", for a WiYZR-C remote ("WiYZR-C Remote", ORWRemoteDispatcher).

Answers the console dialogue that commands/remote/* and commands/ORWremote/* hold. Logged out,
a bare line answers "Login:"; a user name answers "Password:"; the right password gives the
prompt "WiYZ> ", a wrong one "Login incorrect" and "Login:" again. Logged in, each line is
echoed, its reply lines follow, then the prompt once:
  srev, dev, radio, radio sernum|type|rssi|stackrev|version, com2, com2 terminal, sensor,
  sensor lowhi|zerospan ai1|ai2, prov read, prov remeui64   (what the stats commands read)
  <group> <key>= (query) and <group> <key>=<value> (set) for radio, dev, com2 and sensor,
  e.g. "radio nodeid=", "dev temp=", "radio sf=9", "com2 baud=19200", "sensor SETTLE=500"
  <group> dump: every setting of radio, dev, com2, sensor or prov, one per line
  sensor lowhi|zerospan ai1|ai2 <low> <high> <ratio>; prov smeui64 <eui64>; prov joinkey
  (JOINKEY> twice); prov subnetid=<n>; prov commit and com2 commit save what a reboot keeps;
  passwd change (New password:, Retype password:); logout / exit.
The user "auth" with password "auth" prints the serial number and "Enter Authorization Code>";
the code accepted is the reset key, "%08X" of the CRC-32 (zlib, as java.util.zip.CRC32) of the
bytes "WiYZ" + serial number; any other code answers "Invalid authorization code" and "Login:".
The accepted key asks "<Y|N>?", and "Y" restores the factory settings and password and reboots.
"radio reboot <1|2>" boots that image ("Reboot failed" when it is empty or no image); without a
number it asks "Select image to reboot <1|2>" and takes one character. "reprog start" asks
"... image #<the inactive one> <Y|N>?", takes one character ("y"), says "Send firmware file now",
then counts the bytes of the file until 0.5 s of silence (the "\\r" WCAP sends after it is not
counted); the size is reported ("Received <n> bytes") and shown by "radio version" (Size), and
the select-image prompt follows ("Error: no firmware received" first when nothing came).
"reprog boot" is the same for the boot loader. A reboot (booting...) ends the session.
The "orw" variant adds the WiYZR-C radio settings (linkstatus, sf) and its type name.
"mute=<line>[,<line>...]" leaves each line named unanswered (and undone) the first time it comes.
With hangup=<command>, that command is echoed and then the remote goes off the line (its port
hangs up, as when the cable is pulled).

Usage: python3 remote.py /tmp/ttyREM [orw] [user=admin] [password=WiYZadmin] [serial=10734522]
       [mute=...] [hangup=<command>]
"""
import re
import time
import zlib

from common import LineDevice, main

PROMPT = "WiYZ> "
EMPTY = {"Version": "none", "Built": "none", "Size": "0"}
BAUDS = ("1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200")
# writable com2, radio and sensor settings: value check and the form kept
COM2 = {
	"baud": lambda v: v if v in BAUDS else None,
	"format": lambda v: v.upper() if re.fullmatch(r"[NEO][78][12]", v, re.I) else None,
	"mode": lambda v: v.upper() if v.upper() in ("RS232", "RS485") else None,
	"duplex": lambda v: v.lower() if v.lower() in ("full", "half") else None,
	"terminal": lambda v: v.lower() if v.lower() in ("on", "off") else None,
}
RADIO = {
	"nodeid": lambda v: v if v.isdigit() and 0 < int(v) < 65536 else None,
	"power": lambda v: v if v.isdigit() and int(v) <= 30 else None,
	"sf": lambda v: v if v.isdigit() and 7 <= int(v) <= 12 else None,
}
SENSOR = {"SETTLE": lambda v: v if v.isdigit() else None}


def number(text):
	try:
		return "%.3f" % float(text)
	except ValueError:
		return None


class Remote(LineDevice):

	def __init__(self, path, *options):
		LineDevice.__init__(self, path)
		self.orw = "orw" in options
		given = dict(o.split("=", 1) for o in options if "=" in o)
		self.user = given.get("user", "admin")
		self.factory_password = given.get("password", "WiYZadmin")
		self.serial = given.get("serial", "10734522")
		self.mute = given["mute"].split(",") if "mute" in given else []
		self.hangup = given.get("hangup")
		self.eui64 = "0050:C2FF:FE%s:%s" % (self.serial[-6:-4], self.serial[-4:])
		self.images = {1: {"Version": "3.2.1", "Built": "Mar 12 2014", "Size": "118784"},
				2: {"Version": "3.1.0", "Built": "Nov 02 2013", "Size": "117760"}}
		self.active = 1
		self.logged_in = False
		self.factory()
		self.input = self.lines()

	def factory(self):
		self.password = self.factory_password
		self.saved = {"prov": {"smeui64": "FFFF:FFFF:FFFF:FFFF", "joinkey": "0" * 32, "subnetid": "1"},
				"com2": {"baud": "9600", "format": "N81", "mode": "RS232", "duplex": "full", "terminal": "off"}}
		self.prov, self.com2 = dict(self.saved["prov"]), dict(self.saved["com2"])
		self.radio = {"nodeid": "1", "power": "20"}
		if self.orw:
			self.radio["sf"] = "7"
		self.sensor = {"SETTLE": "500"}
		self.scales = {(t, c): ["0.000", "100.000", "1.000"] for t in ("lowhi", "zerospan") for c in ("ai1", "ai2")}

	# --- input ------------------------------------------------------------------------------

	def getline(self):
		return next(self.input).replace("\x1b", "")

	def getc(self):
		"""One character, for the questions that take a key without Enter."""
		while True:
			if not self.buffer:
				self.buffer = self.read()
			c, self.buffer = self.buffer[:1], self.buffer[1:]
			if self.after_cr and c == b"\n":
				self.after_cr = False
				continue
			self.after_cr = c == b"\r"
			return c.decode("latin-1")

	def drain(self):
		self.buffer, self.after_cr = b"", False
		while self.read(0):
			pass

	def upload(self):
		"""The bytes of a file sent raw, ended by 0.5 s of silence; WCAP's closing \\r is dropped."""
		data = self.buffer or self.read(10)
		while True:
			more = self.read(0.5)
			if not more:
				break
			data += more
		self.buffer, self.after_cr = b"", False
		return data[:-1] if data.endswith(b"\r") else data

	# --- dialogue ---------------------------------------------------------------------------

	def serve(self):
		while True:
			if self.logged_in:
				self.shell(self.getline())
			else:
				self.login(self.getline())

	def answer(self, line, lines):
		self.write(line + "\r\n" + "".join(l + "\r\n" for l in lines) + PROMPT)

	def login(self, name):
		if not name.strip():
			return self.write(name + "\r\nLogin:")
		self.write(name + "\r\nPassword:")
		password = self.getline()
		self.write("\r\n")
		if name == "auth" and password == "auth":
			return self.authorize()
		if name == self.user and password == self.password:
			self.logged_in = True
			return self.write("WiYZ Remote console\r\n" + PROMPT)
		self.write("Login incorrect\r\n\r\nLogin:")

	def reset_key(self):
		return "%08X" % zlib.crc32(("WiYZ" + self.serial).encode())

	def authorize(self):
		self.write("Serial Number: %s\r\nEnter Authorization Code>" % self.serial)
		code = self.getline()
		if code.strip().upper() != self.reset_key():
			return self.write(code + "\r\nInvalid authorization code\r\n\r\nLogin:")
		self.write(code + "\r\nReset all settings to factory defaults <Y|N>?")
		if self.getc() not in ("y", "Y"):
			return self.write("\r\nCancelled\r\n\r\nLogin:")
		self.write("Y\r\nResetting to factory defaults\r\n")
		self.factory()
		self.boot(self.active)

	def boot(self, image):
		self.active, self.logged_in = image, False
		self.prov, self.com2 = dict(self.saved["prov"]), dict(self.saved["com2"])
		self.write("Booting image %d...\r\n" % image)
		time.sleep(0.3)
		self.drain()  # what comes while it boots is lost
		self.write("\r\nLogin:")

	def shell(self, line):
		if line.strip() in self.mute:
			return self.mute.remove(line.strip())
		words = line.split()
		if not words:
			return self.answer(line, [])
		command, rest = words[0].lower(), line.strip()[len(words[0]):].strip()
		second = words[1].lower() if len(words) > 1 else ""
		if line.strip() == self.hangup:
			self.write(line + "\r\n")
			raise SystemExit(0)
		if command in ("logout", "exit"):
			self.logged_in = False
			return self.write(line + "\r\n\r\nLogin:")
		if command == "passwd" and second == "change":
			return self.change_password(line)
		if command == "prov" and second == "joinkey":
			return self.join_key(line)
		if command == "radio" and second == "reboot":
			self.write(line + "\r\n")
			return self.reboot(words[2] if len(words) > 2 else None)
		if command == "reprog" and second in ("start", "boot"):
			return self.reprogram(line, second == "start")
		handler = getattr(self, "on_" + command, None)
		reply = handler(rest) if handler else None
		self.answer(line, reply if reply is not None else ["Unknown command: " + line.strip()])

	# --- settings ---------------------------------------------------------------------------

	def setting(self, values, checks, arg):
		"""'key=' (or 'key') queries, 'key=value' sets when the key is writable and the value good."""
		key, sep, value = arg.partition("=")
		key = next((k for k in values if k.lower() == key.strip().lower()), None)
		if key is None:
			return None
		value = value.strip()
		if sep and value:
			kept = checks[key](value) if key in checks else None
			if kept is None:
				return ["Invalid value for %s: %s" % (key, value)]
			values[key] = kept
		return ["%s=%s" % (key, values[key])]

	@staticmethod
	def dump(values):
		return ["%s=%s" % kv for kv in values.items()]

	def radio_values(self):
		values = dict(self.radio)
		values["linkstatus"] = "searching" if self.prov["smeui64"].upper() == "FFFF:FFFF:FFFF:FFFF" else "joined"
		values.update({"sernum": self.serial, "type": "WiYZR-C 900" if self.orw else "WiYZ-R 900", "rssi": "-67"})
		if not self.orw:
			del values["linkstatus"]
		return values

	def on_srev(self, rest):
		image = self.images[self.active]
		return None if rest else ["WiYZ Remote Application", image["Version"], image["Built"]]

	def on_dev(self, rest):
		values = {"temp": "24", "vbatt": "3.60", "vdc": "12.10"}
		if not rest or rest.lower() == "dump":
			return self.dump(values)
		return self.setting(values, {}, rest)

	def on_radio(self, rest):
		values = self.radio_values()
		if not rest:
			return self.dump({k: v for k, v in values.items() if k not in ("sernum", "type", "rssi")})
		if rest.lower() == "dump":
			return self.dump(values)
		if rest.lower() == "stackrev":
			return ["2.0.5"]
		if rest.lower() == "version":
			lines = []
			for n in (1, 2):
				lines += ["Image %d%s" % (n, " (active)" if n == self.active else ""), "=" * 16]
				lines += ["%s: %s" % kv for kv in self.images[n].items()]
			return lines
		reply = self.setting(values, RADIO, rest)
		for key in self.radio:
			self.radio[key] = values[key]
		return reply

	def on_com2(self, rest):
		if rest.lower() == "commit":
			self.saved["com2"] = dict(self.com2)
			return ["Settings saved"]
		if not rest:
			return self.dump({k: v for k, v in self.com2.items() if k != "terminal"})
		if rest.lower() == "dump":
			return self.dump(self.com2)
		return self.setting(self.com2, COM2, rest)

	def on_sensor(self, rest):
		words = rest.split()
		if not words:
			return self.dump(self.sensor)
		if words[0].lower() == "dump":
			return self.dump(self.sensor) + ["%s %s=%s" % (t + c, n, v) for (t, c), s in self.scales.items()
					for n, v in zip(self.scale_names(t), s)]
		scale = (words[0].lower(), words[1].lower() if len(words) > 1 else "")
		if scale not in self.scales:
			return self.setting(self.sensor, SENSOR, rest)
		if len(words) > 2:
			values = [number(w) for w in words[2:]]
			if len(values) != 3 or None in values:
				return ["Usage: sensor %s %s <low> <high> <ratio>" % scale]
			self.scales[scale] = values
		return ["%s=%s" % nv for nv in zip(self.scale_names(scale[0]), self.scales[scale])]

	@staticmethod
	def scale_names(kind):
		return ("low", "high", "ratio") if kind == "lowhi" else ("zero", "span", "ratio")

	def on_prov(self, rest):
		words = rest.split()
		sub = words[0].lower() if words else ""
		if sub == "read":
			return ["SMEUI64: " + self.prov["smeui64"], "Join Key: " + self.prov["joinkey"],
					"Subnet ID: " + self.prov["subnetid"]]
		if sub == "dump":
			return self.dump(self.prov)
		if sub == "remeui64":
			return [self.eui64]
		if sub == "smeui64" and len(words) == 2:
			eui = words[1].upper()
			if not re.fullmatch(r"[0-9A-F]{4}(:[0-9A-F]{4}){3}", eui):
				return ["Invalid EUI64: " + words[1]]
			self.prov["smeui64"] = eui
			return ["SMEUI64 set"]
		if sub.startswith("subnetid="):
			value = sub[len("subnetid="):]
			if not (value.isdigit() and 0 < int(value) < 65536):
				return ["Invalid subnet ID: " + value]
			self.prov["subnetid"] = str(int(value))
			return ["Subnet ID set"]
		if sub == "commit":
			self.saved["prov"] = dict(self.prov)
			return ["Provisioning committed"]
		return None

	# --- sub-dialogues ----------------------------------------------------------------------

	def join_key(self, line):
		self.write(line + "\r\nEnter join key (32 hex digits)\r\nJOINKEY>")
		first = self.getline().strip()
		self.write("\r\nRe-enter join key\r\nJOINKEY>")
		second = self.getline().strip()
		if first != second:
			message = "Join keys do not match"
		elif not re.fullmatch(r"[0-9A-Fa-f]{32}", first):
			message = "Invalid join key"
		else:
			self.prov["joinkey"] = first.upper()
			message = "Join key set"
		self.write("\r\n" + message + "\r\n" + PROMPT)

	def change_password(self, line):
		self.write(line + "\r\nNew password:")
		first = self.getline()
		self.write("\r\nRetype password:")
		second = self.getline()
		if first != second:
			message = "Passwords do not match"
		elif not re.fullmatch(r"\w{8,}", first):
			message = "Password must be at least 8 characters"
		else:
			self.password = first
			message = "Password changed"
		self.write("\r\n" + message + "\r\n" + PROMPT)

	def reboot(self, image):
		"""Boots the image named, or asks for one (a single character)."""
		if image is None:
			self.write("Select image to reboot <1|2>")
			image = self.getc()
			while image in ("\r", "\n"):
				image = self.getc()
			self.write(image + "\r\n")
		if image in ("1", "2") and self.images[int(image)]["Size"] != "0":
			return self.boot(int(image))
		self.write("Reboot failed: no valid image %s\r\n%s" % (image, PROMPT))

	def reprogram(self, line, firmware):
		target = 2 if self.active == 1 else 1
		what = "image #%d" % target if firmware else "the boot loader"
		self.write(line + "\r\nProgram %s <Y|N>?" % what)
		if self.getc() not in ("y", "Y"):
			return self.write("\r\nCancelled\r\n" + PROMPT)
		self.write("y\r\nSend firmware file now\r\n")
		data = self.upload()
		if not firmware:
			return self.write("Received %d bytes\r\nBoot loader %s\r\n%s"
					% (len(data), "written" if data else "unchanged", PROMPT))
		if data:
			self.images[target] = {"Version": "unknown", "Built": "unknown", "Size": str(len(data))}
			self.write("Received %d bytes\r\nFirmware written to image #%d\r\n" % (len(data), target))
		else:
			self.images[target] = dict(EMPTY)
			self.write("Error: no firmware received, image #%d erased\r\n" % target)
		self.reboot(None)


if __name__ == "__main__":
	main(Remote)
