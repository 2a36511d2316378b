"""Stand-in for a TransNET radio's console port (WCAP's "TransNet" mode, TransNetDispatcher).

Answers the console dialogue that commands/TransNet/* hold: prompt ">", "deco"/"eeco" turn the
echo off/on, "pass <password>" logs in ("PASSWORD OK"), "pass none" logs out, "v4j9 <new>" sets
the password ("v4j9" alone removes it, which leaves the console open), every setting command
("unit 5", "pwr 27", ...) answers "ACCESS DENIED" while logged out and else stores its value,
and the query commands (UNIT, PWR, SHOW PWR, BAUD, RSSI, ZONE DATA, SHOW SYNC, XMAP, ...) print
what is stored, in the shapes the four stats commands parse. "zone clear" zeroes the zone
counts. "program" + "yes" enters the loader (LOADER>): "erase", "program" then S-records, ended
by an empty line; the loader counts records and data bytes, checks each checksum and the end
record, and "exit" returns to the console ("NEEDS PROGRAMMING" and stays in the loader when the
image is bad). The S0 header text of a good image is the version SREV reports afterwards.

Usage: python3 transnet.py /tmp/ttyTN [password]     (the password defaults to PASSWORD)
"""
from common import LineDevice, main

# Settings a command word sets and queries: "UNIT" answers "UNIT <value>", "unit 7" sets it.
DEFAULTS = {
	"UNIT": "1", "OWN": "TRANSNET", "OWM": "", "DTYPE": "NODE",
	"MODE": "R", "PWR": "30", "DEVICE": "DCE", "CTS": "0", "CTSHOLD": "0", "RXTOT": "20",
	"PORT": "RS232", "AMASK": "FFFF FFFF", "ASENSE": "HI", "SLEEP": "OFF", "OT": "OFF",
	"BUFF": "OFF", "RXD": "20", "ADDR": "1", "CSADDR": "NONE", "HOPTIME": "7", "SKIP": "NONE",
	"LPM": "0", "LPMHOLD": "0", "REPEAT": "3", "RETRY": "10", "FEC": "ON", "MRSSI": "-110",
	"XMAP": "0", "SAF": "OFF", "XADDR": "0", "XPRI": "0", "XRSSI": "-110",
}
ZONES = 8


class TransNet(LineDevice):

	def __init__(self, path, password="PASSWORD"):
		LineDevice.__init__(self, path)
		self.password = password
		self.logged_in = False
		self.echo = True
		self.settings = dict(DEFAULTS)
		self.settings.update({"BAUD": "9600", "BAUD FORMAT": "8N1", "RTU": "0", "RTU ON": "OFF",
				"DLINK": "19200", "DLINK ON": "ON"})
		self.revision = ("06-4040A01", "2.1.0")
		self.zones = [(100 + 10 * z, z) for z in range(1, ZONES + 1)]
		self.state = "console"  # console, confirm (program?), rssi, loader, receiving
		self.image = None  # what the loader was sent: records, bytes, good, header

	def serve(self):
		for line in self.lines():
			line = line.replace("\x1b", "")
			getattr(self, "on_" + self.state)(line)

	def answer(self, line, lines, prompt=">"):
		"""Echo (when on), the reply lines, then the prompt once."""
		self.write((line if self.echo else "") + "\r\n" + "".join(l + "\r\n" for l in lines) + prompt)

	# --- console --------------------------------------------------------------------------

	def on_console(self, line):
		words = line.split()
		if not words:
			return self.answer(line, [])
		command, args = words[0].upper(), line.strip()[len(words[0]):].strip()
		two = " ".join(w.upper() for w in words[:2])
		if command == "DECO":
			self.echo = False
			return self.answer("", [])
		if command == "EECO":
			self.echo = True
			return self.answer(line, [])
		if command == "PASS":
			return self.answer(line, [self.login(args)])
		if two == "ZONE CLEAR":
			self.zones = [(0, 0)] * ZONES
			return self.answer(line, ["ZONE DATA CLEARED"])
		if two in ("ZONE DATA", "SHOW PWR", "SHOW SYNC"):
			return self.answer(line, self.show(two))
		if command == "RSSI":
			# a running display that ends when a key comes
			self.state = "rssi"
			return self.write((line if self.echo else "") + "\r\nCURRENT RSSI -85 dBm")
		if command in ("V4J9", "PROGRAM") or (args and self.setting(command)):
			if not self.access():
				return self.answer(line, ["ACCESS DENIED"])
			if command == "V4J9":
				self.password = args or None
				return self.answer(line, ["PASSWORD SET" if args else "PASSWORD REMOVED"])
			if command == "PROGRAM":
				self.state = "confirm"
				return self.answer(line, [], "ARE YOU SURE?>")
			self.store(command, args)
		reply = self.show(command)
		self.answer(line, reply if reply is not None else ["UNKNOWN COMMAND"])

	def login(self, password):
		if password.lower() == "none":
			self.logged_in = False
			return "PASSWORD CLEARED"
		if self.password is None or password == self.password:
			self.logged_in = True
			return "PASSWORD OK"
		self.logged_in = False
		return "INVALID PASSWORD"

	def access(self):
		return self.logged_in or self.password is None

	def setting(self, command):
		return command in self.settings and command not in ("BAUD FORMAT", "RTU ON", "DLINK ON")

	def store(self, command, value):
		words = value.split()
		if command in ("RTU", "DLINK") and words[0].upper() in ("ON", "OFF"):
			self.settings[command + " ON"] = words[0].upper()
		elif command == "BAUD":
			self.settings["BAUD"] = words[0]
			if len(words) > 1:
				self.settings["BAUD FORMAT"] = words[1]
		elif command == "XMAP":
			try:
				self.settings["XMAP"] = "0" if value.lower() == "none" else "%X" % int(value, 16)
			except ValueError:
				pass
		elif command == "CSADDR":
			self.settings["CSADDR"] = value.upper() if value.lower() == "none" else value
		else:
			self.settings[command] = value

	def show(self, command):
		"""The reply lines of a query, None for an unknown command."""
		s = self.settings
		if command == "SREV":
			return list(self.revision)
		if command == "SER":
			return ["SERIAL NUMBER: 1234567"]
		if command == "TEMP":
			return ["TEMP 25 C"]
		if command == "ALARMS":
			return ["NO ALARMS PRESENT"]
		if command == "OPTIONS":
			return ["DIAGNOSTICS: ON"]
		if command in ("RTU", "DLINK"):
			return ["%s %s %s" % (command, s[command + " ON"], s[command])]
		if command == "BAUD":
			return ["BAUD %s %s" % (s["BAUD"], s["BAUD FORMAT"])]
		if command in ("OWN", "OWM", "ASENSE") or (command == "CSADDR" and s["CSADDR"] == "NONE"):
			return [s[command]]
		if command == "SHOW PWR":
			return ["RF POWER %s dBm" % s["PWR"]]
		if command == "SHOW SYNC":
			if "M" in s["MODE"].upper():
				return ["NOT AVAILABLE IN MASTER MODE"]
			return ["XADDR 0", "UNIT 1"]
		if command == "ZONE DATA":
			# WCAP splits each line at its "R <digit>" mark: "ZONE 1-" -> "GOOD 110 BAD 1"
			return ["ZONE %d:R 0 GOOD %d BAD %d" % (z + 1, good, bad) for z, (good, bad) in enumerate(self.zones)]
		if command in s:
			return ["%s %s" % (command, s[command])]
		return None

	def on_rssi(self, line):
		self.state = "console"
		self.write("\r\n>")

	# --- loader ---------------------------------------------------------------------------

	def on_confirm(self, line):
		if line.strip().lower() == "yes":
			self.state = "loader"
			return self.answer(line, [], "LOADER>")
		self.state = "console"
		self.answer(line, [])

	def on_loader(self, line):
		command = line.strip().lower()
		if command == "erase":
			self.image = None
			return self.write("\r\nERASED\r\nLOADER>")
		if command == "program":
			self.image = {"records": 0, "bytes": 0, "good": True, "end": False, "header": None}
			self.state = "receiving"
			return self.write("\r\nSEND S-RECORDS TO PROGRAM\r\n")
		if command == "exit":
			image = self.image
			if image and image["good"] and image["end"]:
				self.state = "console"
				if image["header"]:
					self.revision = (self.revision[0], image["header"])
				return self.write("\r\n" + " ".join(self.revision) + "\r\n>")
			return self.write("\r\nNEEDS PROGRAMMING\r\nLOADER>")
		if command:
			return self.write("\r\nUNKNOWN COMMAND\r\nLOADER>")
		self.write("\r\nLOADER>")

	def on_receiving(self, line):
		record = line.strip()
		image = self.image
		if not record:
			self.state = "loader"
			self.write("\r\n%d RECORDS, %d BYTES%s\r\nLOADER>" % (image["records"], image["bytes"],
					"" if image["good"] and image["end"] else ", IMAGE INCOMPLETE"))
			return
		image["records"] += 1
		try:
			data = bytes.fromhex(record[2:])
			good = record[0] in "sS" and record[1] in "0123456789" and len(data) == data[0] + 1 \
					and sum(data) & 0xFF == 0xFF
		except (ValueError, IndexError):
			good = False
		if not good:
			image["good"] = False
			return
		kind = record[1]
		address = {"0": 2, "1": 2, "2": 3, "3": 4, "5": 2, "7": 4, "8": 3, "9": 2}.get(kind)
		if address is None:
			image["good"] = False
			return
		payload = data[1 + address:-1]
		if kind == "0":
			image["header"] = payload.decode("latin-1").strip("\0 ") or None
		elif kind in "123":
			image["bytes"] += len(payload)
		elif kind in "789":
			image["end"] = True


if __name__ == "__main__":
	main(TransNet)
