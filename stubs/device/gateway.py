"""Stand-in for a WiYZ gateway's console port (WCAP's "WiYZ Gateway" mode, GatewayDispatcher).

Answers the console dialogue that commands/gateway/* and commands/common/* hold: "login: " and
"Password: " while logged out (a bare line gives the login prompt again), the prompt "WiYZ > "
once logged in, "exit" (or "logout") back to "login: ". Logged in:
- "ver" lists the two firmware images ("  1) ...", "  2) ...", the running one marked);
- "sernum" prints the serial number;
- "ipconfig" lists the interfaces br0, eth0, eth1 (WAN), eth2, wlan0 and the default route,
  DNS and domain settings in the shape GetIPConfigStatsCommand parses;
  "ipconfig <if> [<addr> mask <mask>] [static|dhcp] [br yes|no] [enable|disable]" and
  "ipconfig dr|dns|domain <value>" change them (the next "ipconfig" shows what was set);
- "boot 1" / "boot 2" reboots into that image (then "login: "), another image: "Reboot failed".
The user "authcode" with the password "authcode" shows the serial number and asks for the
authorization key ("Enter Authorization Code>"): the key given on the command line resets the
password to the one the stand-in was started with and reboots; any other key answers
"Authorization Key Rejected" and goes back to "login: ". A wrong password: "Login incorrect".
Given a command (hang), a logged-in line starting with it gets no answer at all.

Usage: python3 gateway.py /tmp/ttyGW [user] [password] [serial] [key] [hang]
       (defaults: admin, admin, WG2A00417, 1111-2222-3333)
"""
import re
import time

from common import LineDevice, main

PROMPT = "WiYZ > "
INTERFACES = ("br0", "eth0", "eth1", "eth2", "wlan0")
WAN = "eth1"
IPV4 = re.compile(r"^\d{1,3}(\.\d{1,3}){3}$")


class Gateway(LineDevice):

	def __init__(self, path, user="admin", password="admin", serial="WG2A00417", key="1111-2222-3333", hang=None):
		LineDevice.__init__(self, path)
		self.user = user
		self.default_password = password
		self.password = password
		self.serial = serial
		self.key = key
		self.hang = hang
		self.images = {"1": "WiYZ-GW 3.1.4", "2": "WiYZ-GW 3.0.9"}
		self.running = "1"
		self.interfaces = {
			"br0": {"addr": "192.168.10.1", "mask": "255.255.255.0", "mode": "static", "on": True},
			"eth0": {"addr": "192.168.2.1", "mask": "255.255.255.0", "mode": "static", "on": True, "br": True},
			"eth1": {"addr": "0.0.0.0", "mask": "0.0.0.0", "mode": "dhcp", "on": True, "br": False},
			"eth2": {"addr": "192.168.4.1", "mask": "255.255.255.0", "mode": "static", "on": False, "br": True},
			"wlan0": {"addr": "192.168.5.1", "mask": "255.255.255.0", "mode": "static", "on": True, "br": True},
		}
		self.globals = {"dr": "WAN", "dns": "WAN", "domain": "WAN"}
		self.state = "login"  # login, password, shell, authkey
		self.login_user = None

	def serve(self):
		for line in self.lines():
			getattr(self, "on_" + self.state)(line.replace("\x1b", ""))

	# --- logged out -----------------------------------------------------------------------

	def on_login(self, line):
		if not line.strip():
			return self.write("\r\nlogin: ")
		self.login_user = line.strip()
		self.state = "password"
		self.write(line + "\r\nPassword: ")

	def on_password(self, line):
		if self.login_user == "authcode" and line == "authcode":
			self.state = "authkey"
			return self.write("\r\nSerial Number: %s\r\nEnter Authorization Code>" % self.serial)
		if self.login_user == self.user and line == self.password:
			self.state = "shell"
			return self.write("\r\n\r\nWiYZ Gateway %s\r\n%s" % (self.serial, PROMPT))
		self.state = "login"
		self.write("\r\nLogin incorrect\r\n\r\nlogin: ")

	def on_authkey(self, line):
		self.write(line + "\r\n")
		if line.strip() and line.strip() == self.key:
			self.password = self.default_password
			self.write("Authorization Key Accepted\r\nPassword reset to default\r\n")
			return self.reboot(self.running)
		self.state = "login"
		self.write("Authorization Key Rejected\r\n\r\nlogin: ")

	def reboot(self, image):
		self.write("Rebooting image %s (%s)...\r\n" % (image, self.images[image]))
		time.sleep(0.3)
		self.running = image
		self.state = "login"
		self.write("\r\nWiYZ Gateway %s\r\n\r\nlogin: " % self.serial)

	# --- logged in ------------------------------------------------------------------------

	def on_shell(self, line):
		words = line.split()
		if not words:
			return self.write("\r\n" + PROMPT)
		if self.hang and line.startswith(self.hang):
			return
		self.write(line + "\r\n")
		command, args = words[0], words[1:]
		if command in ("exit", "logout"):
			self.state = "login"
			return self.write("\r\nlogin: ")
		if command == "boot" and len(args) == 1:
			if args[0] in self.images:
				return self.reboot(args[0])
			return self.answer(["Reboot failed: no image " + args[0]])
		if command == "ver" and not args:
			return self.answer(["Firmware images:"] + ["  %s) %s%s" % (n, self.images[n],
					"  (running)" if n == self.running else "") for n in sorted(self.images)])
		if command == "sernum" and not args:
			return self.answer([self.serial])
		if command == "ipconfig":
			return self.answer(self.ipconfig(args))
		self.answer(["Unknown command: " + line.strip()])

	def answer(self, lines):
		self.write("".join(l + "\r\n" for l in lines) + PROMPT)

	def ipconfig(self, args):
		if not args:
			return self.ipconfig_listing()
		name, rest = args[0], args[1:]
		if name in self.globals:
			if len(rest) != 1:
				return ["usage: ipconfig %s <value>" % name]
			self.globals[name] = rest[0]
			return []
		if name not in self.interfaces:
			return ["Unknown interface: " + name]
		change = {}
		if rest and IPV4.match(rest[0]):
			if len(rest) < 3 or rest[1] != "mask" or not IPV4.match(rest[2]):
				return ["usage: ipconfig <if> <addr> mask <mask> [static|dhcp] [br yes|no] [enable|disable]"]
			change["addr"], change["mask"], rest = rest[0], rest[2], rest[3:]
		while rest:
			word, rest = rest[0], rest[1:]
			if word in ("static", "dhcp"):
				change["mode"] = word
			elif word in ("enable", "disable"):
				change["on"] = word == "enable"
			elif word == "br" and rest and rest[0] in ("yes", "no") and name != "br0":
				change["br"], rest = rest[0] == "yes", rest[1:]
			else:
				return ["Invalid argument: " + word]
		self.interfaces[name].update(change)
		return []

	def ipconfig_listing(self):
		"""One block per interface, blank lines between, then the global settings; the last
		line (the static DNS servers, none here) is a label without a value."""
		lines = []
		for name in INTERFACES:
			i = self.interfaces[name]
			lines.append("%-6s  Static Addr: %s  [%s]" % (name, i["addr"], "enabled" if i["on"] else "disabled"))
			lines.append("        Static Mask: " + i["mask"])
			lines.append("        Mode: " + i["mode"])
			if "br" in i:
				lines.append("        Bridged: " + ("yes" if i["br"] else "no"))
			lines.append("")
		lines.append("WAN Interface: %s (%s)" % (WAN, self.interfaces[WAN]["mode"]))
		lines.append("Default Route: " + self.globals["dr"])
		lines.append("DNS: " + self.globals["dns"])
		lines.append("Domain: " + self.globals["domain"])
		lines.append("Static DNS: ")
		return lines


if __name__ == "__main__":
	main(Gateway)
