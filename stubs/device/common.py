"""Stand-in for a radio's serial port (common part of the device stand-ins).

The radios, gateways and WCI devices are hardware this machine lacks. Each family's
stand-in uses this part to open a pseudo-terminal in raw mode, link its slave end at the
path given on the command line (for example /tmp/ttyWCAP0), print "ready <path>" and then
answer what WCAP writes until it is killed. RXTX lists the path when WCAP is started with
-Dgnu.io.rxtx.SerialPorts=<path>.
"""
import os
import select
import signal
import sys
import termios
import tty


class Device:
	"""One pseudo-terminal: read() what WCAP wrote, write() the device's answer."""

	def __init__(self, path):
		self.master, slave = os.openpty()
		tty.setraw(slave)
		attrs = termios.tcgetattr(slave)
		attrs[3] &= ~termios.ECHO
		termios.tcsetattr(slave, termios.TCSANOW, attrs)
		self.slave = slave  # kept open so the link never points at a closed pty
		if os.path.lexists(path):
			os.remove(path)
		os.symlink(os.ttyname(slave), path)
		self.path = path

	def read(self, timeout=None):
		"""Bytes written by WCAP, b"" when nothing came within timeout seconds."""
		ready, _, _ = select.select([self.master], [], [], timeout)
		if not ready:
			return b""
		return os.read(self.master, 4096)

	def write(self, data):
		if isinstance(data, str):
			data = data.encode("latin-1")
		os.write(self.master, data)


class LineDevice(Device):
	"""A console device: whole lines ending in \\r (\\r\\n counts as one end) come from lines()."""

	def __init__(self, path):
		Device.__init__(self, path)
		self.buffer = b""
		self.after_cr = False

	def lines(self):
		"""Yields each line WCAP sends, without its end."""
		while True:
			while self.buffer:
				if self.after_cr and self.buffer.startswith(b"\n"):
					self.buffer = self.buffer[1:]
				self.after_cr = False
				ends = [i for i in (self.buffer.find(b"\r"), self.buffer.find(b"\n")) if i >= 0]
				if not ends:
					break
				cut = min(ends)
				line, self.after_cr = self.buffer[:cut], self.buffer[cut:cut + 1] == b"\r"
				self.buffer = self.buffer[cut + 1:]
				yield line.decode("latin-1")
			self.buffer += self.read()


def main(device_class):
	"""Starts device_class on the path given as first argument and serves it forever."""
	if len(sys.argv) < 2:
		sys.stderr.write("usage: %s <link path> [options]\n" % sys.argv[0])
		sys.exit(2)
	device = device_class(sys.argv[1], *sys.argv[2:])
	print("ready " + device.path, flush=True)
	signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
	try:
		device.serve()
	except KeyboardInterrupt:
		pass
	finally:
		os.remove(device.path)
