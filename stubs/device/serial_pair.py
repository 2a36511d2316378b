"""Stand-in for two serial ports joined back to back by a crossed (null-modem) cable.

The RTU poll tool (rtuPoll, RTUPollThread) polls RTUs out of one serial port and answers the
polls on another; on the bench the two ports are joined by a crossed cable. This stand-in opens
two pseudo-terminals, links their slave ends at the two paths given on the command line, prints
"ready <first path>" and then passes every byte written on one out of the other until it is
killed. A port that nobody reads keeps what comes in until its buffer is full; more is lost.

usage: python3 serial_pair.py /tmp/ttyA /tmp/ttyB
"""
import os
import select

from common import Device, main


class SerialPair(Device):
	"""The first end (self) and the second end (self.other) of the cable."""

	def __init__(self, path, other_path):
		Device.__init__(self, path)
		self.other = Device(other_path)

	def serve(self):
		far = {self.master: self.other, self.other.master: self}
		for fd in far:
			os.set_blocking(fd, False)
		try:
			while True:
				ready, _, _ = select.select(list(far), [], [])
				for fd in ready:
					try:
						far[fd].write(os.read(fd, 4096))
					except BlockingIOError:
						pass
		finally:
			os.remove(self.other.path)


if __name__ == "__main__":
	main(SerialPair)
