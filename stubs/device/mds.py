"""Stand-in for the MDS radios that WCAP's EmgrDispatcher and DLINKDispatcher drive: the x710, x790
and x810 (ASCII console and DLINK), the SDx (">>" console, login and "Main Menu") and the EntraNET
remote ("+++", LOGIN and the ENPROGRAM block dialogue).

  python3 mds.py <link path> [sdx | entranet] [dlink] [tcp=PORT] [units=2,5] [baud=N] [user=U] [password=P] [stuck]

  sdx       an SDx radio (">>" prompt, "menu" with login); entranet: an EntraNET remote (data mode until
            "+++", then LOGIN); neither: an x710 type radio (">" prompt).
  dlink     start in DLINK mode with DLINK ON (otherwise the ASCII console with DLINK OFF).
  tcp=PORT  also answer on 127.0.0.1:PORT (each connection its own console, same radio).
  units=    the remote unit addresses reachable over DLINK besides the radio's own UNIT (default 2,5).
  baud=N    answer only while the serial line is set to N baud (default: any rate).
  user=, password=   the login (EntraNET, SDx) and PASSWORD command credentials (default admin/admin).
  stuck     the loader's EXIT does not start the application (it answers LOADER> again).

ASCII: each line is echoed, then the reply lines and the prompt. "NAME value" sets a setting (answers
PROGRAMMED OK), "NAME" reads it back; STAT answers over two pages (MORE>); PASSWORD <pw> answers
PASSWORD OK; REBOOT (after PASSWORD OK) keeps the radio silent for two seconds; "program" / "yes" enter
the loader (erase, program with an S-record upload, HELP, EXIT); DLINK ON|OFF|<baud> sets DLINK (in DLINK
mode the radio then answers only at that baud); clos closes the diagnostics and, with DLINK ON, returns to
DLINK mode, where ESC opens them again (an SDx shows its login or menu instead). EntraNET: VER BOOTREV=,
VER IMAGE=, RADIO, REPROG START=.. SIZE=.. (then the binary blocks), PROGRAM VERIFY=<image>.
DLINK: a frame G<len><unit><register>[<data>] is answered R<len><unit><register><value>; data written to
a register is what later reads return; register 66 holds the model name, 89B1 an SDx's radio mode.
"""
import os
import select
import socket
import termios
import time

from common import Device, main

ESC = b"\x1b"
REBOOT_SECONDS = 2.0
MAX_BLOCK_KB = 1
BAUDS = (110, 300, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200)
SPEEDS = dict((getattr(termios, "B%d" % b), b) for b in BAUDS)
# Settings answered as "NAME value" (the others as the bare value, SER as "SN:...", CTS as "CTS DELAY ..."),
# and read-only ones
PREFIXED = ("TX", "RX", "PWR", "UNIT", "RADIO", "BAUD", "DEVICE", "MODE", "TEMP", "RSSI", "SNR")
READ_ONLY = ("SER", "MODEL", "HREV", "SREV", "TEMP", "RSSI", "SNR")
# ENPROGRAM image codes and the start addresses WCAP writes them at
IMAGE_ADDRESSES = {"APP1": (0xF80000, 0xD00000), "APP2": (0xFC0000, 0xD80000), "TOR1": (0xCC0000,),
		"TOR2": (0xC10000,), "MCU1": (0xCB0000,), "MCU2": (0xC10000,), "DSP1": (0xCD0000,),
		"DSP2": (0xC30000,), "BOOT": (0xFFC000,)}


class Radio(Device):
	"""The radio: settings, DLINK registers and firmware shared by its serial port and TCP connections."""

	def __init__(self, path, *options):
		Device.__init__(self, path)
		opts = dict(o.split("=", 1) if "=" in o else (o, "") for o in options)
		self.family = "sdx" if "sdx" in opts else "entranet" if "entranet" in opts else "x710"
		self.prompt = ">>" if self.family == "sdx" else ">"
		self.baud = int(opts["baud"]) if "baud" in opts else None
		self.user = opts.get("user", "admin")
		self.password = opts.get("password", "admin")
		self.remotes = [int(u) for u in opts.get("units", "2,5").split(",") if u]
		self.dlink_on = "dlink" in opts
		self.stuck = "stuck" in opts
		self.dlink_baud = None
		model = {"sdx": "SD9", "entranet": "EN900", "x710": "x710"}[self.family]
		self.settings = {"TX": "952.000000", "RX": "928.000000", "PWR": "37", "UNIT": "1", "OWN": "Lanrito",
				"OWM": "MDS RADIO", "RADIO": "900", "BAUD": "9600 8N1", "DEVICE": "DCE", "MODE": "R",
				"SER": "1234567", "MODEL": model, "HREV": "A", "SREV": "1.0.0", "TEMP": "32", "RSSI": "-80",
				"SNR": "30", "CTS": "0"}
		self.registers = {}  # unit ("self" for this radio) -> {register: hex value}
		self.image_ok = True  # the loader's application image
		self.programmed = {}  # ENPROGRAM start address -> bytes received
		self.active_image = 1
		self.next_image = 1
		self.server = None
		if "tcp" in opts:
			self.server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
			self.server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
			self.server.bind(("127.0.0.1", int(opts["tcp"])))
			self.server.listen(4)

	def start(self):
		"""The state the radio's ports are in after power-up."""
		return "dlink" if self.dlink_on else "data" if self.family == "entranet" else "ascii"

	def line_speed(self):
		return SPEEDS.get(termios.tcgetattr(self.slave)[5])

	def serve(self):
		serial = Channel(self, self.write, self.line_speed)
		clients = {}
		while True:
			waiting = [self.master] + ([self.server] if self.server else []) + list(clients)
			for s in select.select(waiting, [], [], 0.5)[0]:
				if s == self.master:
					serial.feed(os.read(self.master, 4096))
				elif s is self.server:
					conn = self.server.accept()[0]
					clients[conn] = Channel(self, conn.sendall)
				else:
					data = b""
					try:
						data = s.recv(4096)
					except OSError:
						pass
					if data:
						clients[s].feed(data)
					else:
						s.close()
						del clients[s]

	def unit_registers(self, address):
		"""The registers of the unit at a DLINK address (FEFF: this radio), None when no such unit."""
		unit = int(address, 16)
		if address == "FEFF" or unit == int(self.settings["UNIT"]):
			key = "self"
		elif unit in self.remotes:
			key = unit
		else:
			return None
		if key not in self.registers:
			self.registers[key] = {"66": self.settings["MODEL"].encode().hex().upper()}
			if self.family == "sdx":
				self.registers[key]["89B1"] = "01"
		return self.registers[key]

	def dlink(self, frame):
		"""The reply to a DLINK frame (without its leading G), None when nothing answers it."""
		try:
			count = int(frame[:2], 16)
			int(frame, 16)
		except ValueError:
			return None
		body = frame[2:].upper()
		if len(body) != 2 * count or count < 3:
			return None
		address, register = body[:4], body[4:8] if body[4] == "8" else body[4:6]
		registers = self.unit_registers(address)
		if registers is None:
			return None
		if len(body) > 4 + len(register):
			registers[register] = body[4 + len(register):]
		payload = address + register + registers.get(register, "")
		return "R%02X%s\r\n" % (len(payload) // 2, payload)

	def display(self, name):
		value = self.settings[name]
		if name == "SER":
			return "SN:" + value
		if name == "CTS":
			return "CTS DELAY " + value
		return name + " " + value if name in PREFIXED else value

	def dlink_display(self):
		return "DLINK " + ("ON" if self.dlink_on else "OFF") + (" %d" % self.dlink_baud if self.dlink_baud else "")

	def set(self, name, value):
		"""Stores a setting, returns the radio's answer."""
		try:
			if name in ("TX", "RX"):
				value = "%.6f" % float(value)
			elif name == "PWR" and not 20 <= int(value) <= 37:
				raise ValueError
			elif name == "UNIT" and not 1 <= int(value) <= 65000:
				raise ValueError
		except ValueError:
			return "INCORRECT ENTRY"
		self.settings[name] = value
		return "PROGRAMMED OK"


class Channel:
	"""One way in to the radio (its serial port or one TCP connection) with its own console state."""

	def __init__(self, radio, send, speed=None):
		self.radio = radio
		self.send = lambda text: send(text.encode("latin-1"))
		self.speed = speed
		self.buffer = b""
		self.after_cr = False
		self.state = radio.start()
		self.typed = ""  # menu keys / data mode bytes so far
		self.logged_in = False
		self.unlocked = False
		self.pages = []
		self.boot_end = 0
		self.name = ""
		self.load = None  # S-record upload or ENPROGRAM image being received

	def feed(self, data):
		want = self.radio.dlink_baud if self.state == "dlink" and self.radio.dlink_baud else self.radio.baud
		if self.speed and want and self.speed() != want:
			return  # at another baud rate the radio sees only noise
		if self.state == "boot":
			if time.time() < self.boot_end:
				return
			self.state = self.radio.start()
		self.buffer += data
		while self.buffer and self.step():
			pass

	def step(self):
		"""Handles what the buffer starts with; False when more bytes are needed."""
		if self.state == "boot":
			self.buffer = b""
			return False
		if self.state == "reprog":
			return self.reprog_packet()
		if self.state == "srec":
			return self.srec_record()
		if self.state in ("menu", "data"):
			return self.key(self.buffer[:1].decode("latin-1"))
		if self.after_cr:
			self.after_cr = False
			if self.buffer.startswith(b"\n"):
				self.buffer = self.buffer[1:]
				return True
		ends = [i for i in (self.buffer.find(b"\r"), self.buffer.find(b"\n")) if i >= 0]
		esc = self.buffer.find(ESC)
		if esc >= 0 and (not ends or esc < min(ends)):
			self.buffer = self.buffer[esc + 1:]
			self.escape()
			return True
		if not ends:
			return False
		cut = min(ends)
		line, self.after_cr = self.buffer[:cut].decode("latin-1"), self.buffer[cut:cut + 1] == b"\r"
		self.buffer = self.buffer[cut + 1:]
		getattr(self, "line_" + self.state)(line)
		return True

	def escape(self):
		if self.state == "dlink":
			if self.radio.family == "sdx":
				self.console()
			else:
				self.state = "ascii"  # diagnostics open
		elif self.state in ("more", "confirm", "username", "enpassword"):
			self.state = "ascii"
			self.send("\r\n" + self.radio.prompt)

	def console(self):
		"""SDx: the menu when logged in, else its login prompt."""
		if self.logged_in:
			self.menu()
		else:
			self.state = "login"
			self.send("\r\nlogin: ")

	def menu(self):
		self.state = "menu"
		self.typed = ""
		self.send("\x1b[2J\x1b[H  %s                  Main Menu\r\n\r\n"
				"  A) Radio Configuration\r\n  B) Network Configuration\r\n  C) Device Information\r\n\r\n"
				"Select a letter to configure an item, <ESC> for the prev menu, 'Q' to exit menu,\r\n"
				"'X' for the command line\r\n" % self.radio.settings["MODEL"])

	def key(self, char):
		self.buffer = self.buffer[1:]
		if self.state == "data":  # EntraNET data mode: only "+++" reaches the console
			self.typed = (self.typed + char)[-3:]
			if self.typed == "+++":
				self.state = "ascii"
				self.typed = ""
		elif char == "\x1b":
			self.menu()
		elif char in "qQ":
			self.state = "dlink"
			self.send("\r\nLeaving menu, entering dlink mode\r\n")
		elif char in "xX":
			self.state = "ascii"
			self.send("\r\n" + self.radio.prompt)
		elif char in "\r\n":
			if self.typed.strip().lower() == "logout":
				self.logged_in = False
				self.console()
			elif char == "\r":
				self.menu()
			self.typed = ""
		else:
			self.typed += char
		return True

	def line_dlink(self, line):
		frame = line.strip()
		if frame[:1] in ("G", "g"):
			reply = self.radio.dlink(frame[1:])
			if reply:
				self.send(reply)

	def line_login(self, line):
		if line.strip():
			self.name = line.strip()
			self.state = "password"
			self.send(line + "\r\nPassword: ")
		else:
			self.send("\r\nlogin: ")

	def line_password(self, line):
		if self.name == self.radio.user and line == self.radio.password:
			self.logged_in = True
			self.menu()
		else:
			self.state = "login"
			self.send("\r\nLogin incorrect\r\nlogin: ")

	def line_username(self, line):
		self.name = line.strip()
		self.state = "enpassword"
		self.send(line + "\r\nPassword: ")

	def line_enpassword(self, line):
		self.state = "ascii"
		self.logged_in = self.name == self.radio.user and line == self.radio.password
		self.send("\r\n%s\r\n>" % ("PASSWORD OK" if self.logged_in else "LOGIN FAILED"))

	def line_more(self, line):
		page = self.pages.pop(0)
		if self.pages:
			self.send(line + "\r\n" + "\r\n".join(page) + "\r\nMORE>")
		else:
			self.state = "ascii"
			self.send(line + "\r\n" + "\r\n".join(page) + "\r\n" + self.radio.prompt)

	def line_confirm(self, line):
		if line.strip().upper() == "YES":
			self.state = "loader"
			self.send(line + "\r\nLOADER>")
		else:
			self.state = "ascii"
			self.send(line + "\r\n" + self.radio.prompt)

	def line_ascii(self, line):
		radio = self.radio
		text = line.strip()
		word = text.split(" ")[0].upper()
		arg = text[len(word):].strip()
		reply = None
		prompt = radio.prompt
		if radio.family == "entranet" and not self.logged_in and word not in ("", "+++", "LOGIN"):
			reply = "LOGIN REQUIRED"
		elif word in ("", "+++"):
			pass
		elif word == "CLOS":
			reply = "DIAGNOSTICS CLOSED"
			if radio.dlink_on:
				self.state = "dlink"
				prompt = ""
		elif word == "PROGRAM" and not arg:
			self.state = "confirm"
			self.send(line + "\r\nARE YOU SURE?>")
			return
		elif word == "PROGRAM" and arg.upper().startswith("VERIFY="):
			reply = self.verify(arg[7:].split(" ")[0].upper())
		elif word == "STAT":
			self.pages = [[radio.display(n) for n in ("TX", "RX", "PWR", "UNIT")],
					["OWN " + radio.settings["OWN"], radio.dlink_display(), "SREV " + radio.settings["SREV"],
					radio.display("RSSI")]]
			self.state = "more"
			self.send(line + "\r\n" + "\r\n".join(self.pages.pop(0)) + "\r\nMORE>")
			return
		elif word == "PASSWORD":
			self.unlocked = arg == radio.password
			reply = "PASSWORD OK" if self.unlocked else "INCORRECT PASSWORD"
		elif word == "REBOOT":
			if self.unlocked or (radio.family == "entranet" and self.logged_in):
				self.reboot()
				self.send(line + "\r\n")
				return
			reply = "PASSWORD REQUIRED"
		elif word == "MENU" and radio.family == "sdx":
			self.send(line)
			self.console()
			return
		elif word == "LOGIN" and radio.family == "entranet":
			self.state = "username"
			self.send(line + "\r\nUsername: ")
			return
		elif word == "VER":
			key = arg.split("=")[0].upper()
			reply = {"BOOTREV": "BOOTREV=3.1.0", "IMAGE": "IMAGE=%d" % radio.active_image}.get(key, "UNKNOWN COMMAND")
		elif word == "REPROG":
			reply = self.start_reprog(arg)
			if reply is None:
				self.send(line + "\r\nMAX_BLOCK_KB=%d" % MAX_BLOCK_KB)
				return
		elif word == "DLINK":
			reply = self.dlink_setting(arg)
		elif word in radio.settings:
			if not arg:
				reply = radio.display(word)
			elif word in READ_ONLY:
				reply = "NOT AVAILABLE"
			else:
				reply = radio.set(word, arg)
		else:
			reply = "UNKNOWN COMMAND"
		self.send(line + "\r\n" + (reply + "\r\n" if reply else "") + prompt)

	def dlink_setting(self, arg):
		radio = self.radio
		if not arg:
			return radio.dlink_display()
		if arg.upper() in ("ON", "OFF"):
			radio.dlink_on = arg.upper() == "ON"
		elif arg.isdigit() and int(arg) in BAUDS:
			radio.dlink_baud = int(arg)
		else:
			return "INCORRECT ENTRY"
		return "PROGRAMMED OK"

	def reboot(self):
		self.state = "boot"
		self.boot_end = time.time() + REBOOT_SECONDS
		self.unlocked = self.logged_in = False
		self.radio.active_image = self.radio.next_image

	def line_loader(self, line):
		"""The loader does not echo."""
		radio = self.radio
		word = line.strip().upper()
		if word == "ERASE":
			radio.image_ok = False
			self.send("\r\nERASED OK\r\nLOADER>")
		elif word == "PROGRAM":
			self.state = "srec"
			self.load = {"bytes": 0, "bad": radio.image_ok, "name": None}  # programming needs an erased flash
			self.send("\r\nPROGRAM: SEND S-RECORDS\r\n")
		elif word == "HELP":
			self.send("\r\nERASE     ERASE THE APPLICATION\r\nPROGRAM   LOAD AN S-RECORD FILE\r\n"
					"EXIT      START THE APPLICATION\r\nTYPE EXIT IF DONE\r\nLOADER>")
		elif word == "EXIT":
			if radio.image_ok and not radio.stuck:
				self.state = "ascii"
				self.send("\r\nSTARTING APPLICATION\r\n" + radio.prompt)
			elif radio.image_ok:
				self.send("\r\nLOADER>")
			else:
				self.send("\r\nIMAGE BAD - NEEDS PROGRAMMING\r\nLOADER>")
		elif word:
			self.send("\r\nUNKNOWN COMMAND - TYPE HELP\r\nLOADER>")
		else:
			self.send("\r\nLOADER>")

	def srec_record(self):
		"""One Motorola S-record of the upload (WCAP strips the line feeds, so records may run together)."""
		buf = self.buffer
		load = self.load
		if buf[:1] in (b"\r", b"\n", b" ", b"\t"):
			self.buffer = buf[1:]
			return True
		if buf[:1] == ESC:
			self.buffer = buf[1:]
			self.state = "loader"
			self.send("\r\nABORTED\r\nLOADER>")
			return True
		if buf[:1] != b"S":
			self.buffer = buf[1:]
			load["bad"] = True
			return True
		if len(buf) < 4:
			return False
		try:
			need = 4 + 2 * int(buf[2:4], 16)
			if len(buf) < need:
				return False
			record = bytes.fromhex(buf[2:need].decode("latin-1"))
			kind = buf[1:2].decode("latin-1")
		except ValueError:
			self.buffer = buf[1:]
			load["bad"] = True
			return True
		self.buffer = buf[need:]
		if sum(record) & 0xFF != 0xFF:
			load["bad"] = True
		elif kind == "0":
			load["name"] = record[3:-1].decode("latin-1").strip("\0 ")
		elif kind in "123":
			load["bytes"] += len(record) - 3 - int(kind)
		elif kind in "789":
			self.state = "loader"
			ok = not load["bad"] and load["bytes"] > 0
			self.radio.image_ok = ok
			if ok and load["name"]:
				self.radio.settings["SREV"] = load["name"]
			self.send("\r\nPROGRAMMED OK, %d BYTES\r\nLOADER>" % load["bytes"] if ok else "\r\nCHECKSUM BAD\r\nLOADER>")
		return True

	def start_reprog(self, arg):
		"""ENPROGRAM: REPROG START=0x... SIZE=0x...; None when the image transfer starts."""
		try:
			fields = dict(f.split("=", 1) for f in arg.upper().split())
			start, size = int(fields["START"], 16), int(fields["SIZE"], 16)
		except (ValueError, KeyError):
			return "INCORRECT ENTRY"
		self.state = "reprog"
		self.load = {"start": start, "size": size, "got": 0, "block": 0}
		return None

	def reprog_packet(self):
		"""One ENPROGRAM packet: 3 address bytes, length, data, checksum; length 0 ends a block."""
		buf = self.buffer
		if len(buf) < 4 or len(buf) < 5 + buf[3]:
			return False
		length = buf[3]
		packet, self.buffer = buf[:5 + length], buf[5 + length:]
		load = self.load
		error = None
		if sum(packet[:-1]) & 0xFF != packet[-1]:
			error = "CHECKSUM ERROR"
		elif length and int.from_bytes(packet[:3], "big") != load["start"] + load["got"]:
			error = "ADDRESS ERROR"
		elif length:
			load["got"] += length
			load["block"] += length
			return True
		elif load["block"] > MAX_BLOCK_KB * 1024 or load["got"] > load["size"]:
			error = "BLOCK TOO LARGE"
		elif load["got"] < load["size"]:
			load["block"] = 0
			self.send("CTS_NEXT_BLOCK\r\n")
			return True
		self.state = "ascii"
		if error:
			self.buffer = b""
			self.send("\r\nREPROG %s\r\n>" % error)
		else:
			self.radio.programmed[load["start"]] = load["got"]
			self.send("PROGRAMMED OK\r\n>")
		return True

	def verify(self, code):
		for start in IMAGE_ADDRESSES.get(code, ()):
			if start in self.radio.programmed:
				if code[-1:] in "12":
					self.radio.next_image = int(code[-1])
				return "VERIFY=%s PASSED SIZE=%d" % (code, self.radio.programmed[start])
		return "VERIFY=%s FAILED" % code


if __name__ == "__main__":
	main(Radio)
