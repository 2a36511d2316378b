"""Stand-in for a WCI compliant device's infrared (IR) provisioning port.

WCAP's "WCI Device" mode (commands/WCICompliantDevice: IRProvisioningCommand,
GetWCIProvStatsCommand over IrPhy) wakes the device with 0xFF bytes and then sends IR frames
    C0 C0 C0 49 00 00 <PSDU> <crc lo> <crc hi> FF
with CRC-16 (reflected polynomial 0xA001, initial 0xFFFF, as Crc.java) over 49..PSDU, and a
PSDU (AslPsdu) of service, soid<<4|doid, request id, attribute/method id, value length, value.
This stand-in answers each whole request frame about 100 ms later with a response frame of the
same shape carrying the same request id (service | 0x80, status, and for reads and executes the
value length and value), then stays silent: WCAP takes a frame as ended after 1 s of silence.

It keeps the subnet id, the system manager (SM) EUI-64 and the join key written to it and
answers reads of the subnet, the SM EUI-64 and its own device EUI-64 from them. Requests that
make no sense (unknown service, object or attribute, a value of the wrong size) get a non-zero
status; frames with a bad CRC get no answer. Given a number n, the reply to the n-th request
loses all but its preamble on the way (the request sent again is answered whole).

usage: wci.py <link path> [device EUI-64 as 16 hex digits, colons allowed] [n]
"""
import os
import sys
import time

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from common import Device, main

XBOF, BOF, POSTAMBLE = 0xC0, 0x49, 0xFF

READ, WRITE, EXECUTE = 0x03, 0x04, 0x05
DMO, DPO = 0x01, 0x09  # device management object, device provisioning object

DMO_DEVICE_EUI = 0x01
DMO_JOIN_CMD = 0x0D
DPO_NETWORK_ID = 0x0B
DPO_SM_EUI = 0x0E
DPO_DL_CONFIG = 0x11
DPO_WRITE_JOIN_KEY = 0x02  # a method of the DPO, run with EXECUTE

JOIN_CMD_RESTART_AS_PROVISIONED = 3
JOIN_CMD_RESET_TO_DEFAULTS = 4

# Status codes of this stand-in; WCAP only tells zero (success) from the rest.
SUCCESS = 0x00
UNKNOWN_SERVICE = 0x01
UNKNOWN_OBJECT = 0x02
UNKNOWN_ATTRIBUTE = 0x03
BAD_VALUE = 0x04

DEFAULT_DEVICE_EUI = bytes.fromhex("00 1B 1E 57 C1 00 00 01")
DEFAULTS = {"subnet": bytes(2), "sm_eui": bytes(8), "dl_config": b"", "join_key": bytes(16)}


def crc16(data):
	crc = 0xFFFF
	for b in data:
		crc ^= b
		for _ in range(8):
			crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
	return crc


def frame(psdu):
	body = bytes([BOF, 0x00, 0x00]) + psdu
	crc = crc16(body)
	return bytes([XBOF, XBOF, XBOF]) + body + bytes([crc & 0xFF, crc >> 8, POSTAMBLE])


class WciDevice(Device):

	def __init__(self, path, device_eui=None, lost=0):
		Device.__init__(self, path)
		self.device_eui = bytes.fromhex(device_eui.replace(":", "")) if device_eui else DEFAULT_DEVICE_EUI
		if len(self.device_eui) != 8:
			raise SystemExit("device EUI-64 must be 8 bytes")
		self.kept = dict(DEFAULTS)
		self.pending = b""
		self.lost = int(lost)
		self.replies = 0

	def serve(self):
		while True:
			data = self.read()
			if not data:
				continue
			self.pending += data
			for psdu in self.frames():
				reply = self.answer(psdu)
				if reply is not None:
					self.replies += 1
					time.sleep(0.1)
					self.write(frame(reply)[:3] if self.replies == self.lost else frame(reply))

	def frames(self):
		"""The PSDUs of the whole frames in pending (good CRC only); keeps a partial frame."""
		while True:
			start = self.pending.find(bytes([XBOF, BOF]))
			if start < 0:
				self.pending = self.pending[-1:] if self.pending.endswith(bytes([XBOF])) else b""
				return
			body = self.pending[start + 1:]  # from BOF
			# BOF, two TDSAP bytes, PSDU header of five bytes (the last is the value length)
			if len(body) < 8:
				self.pending = self.pending[start:]
				return
			end = 8 + body[7]
			if len(body) < end + 3:
				self.pending = self.pending[start:]
				return
			self.pending = body[end + 3:]
			if crc16(body[:end + 2]) == 0:
				yield body[3:end]
			else:
				sys.stdout.write("bad crc, frame dropped\n")
				sys.stdout.flush()

	def answer(self, psdu):
		service, oids, request_id, aid = psdu[0], psdu[1], psdu[2], psdu[3]
		value = psdu[5:]
		soid, doid = oids >> 4, oids & 0x0F
		status, result = self.run(service, doid, aid, value)
		reply = bytes([service | 0x80, (doid << 4) | soid, request_id, aid, status])
		if status == SUCCESS and service in (READ, EXECUTE):
			reply += bytes([len(result)]) + result
		return reply

	def run(self, service, oid, aid, value):
		"""(status, value read or returned) for one request."""
		kept = self.kept
		if oid not in (DMO, DPO):
			return UNKNOWN_OBJECT, b""
		if service == READ:
			if value:
				return BAD_VALUE, b""
			if oid == DMO and aid == DMO_DEVICE_EUI:
				return SUCCESS, self.device_eui
			if oid == DPO and aid == DPO_NETWORK_ID:
				return SUCCESS, kept["subnet"]
			if oid == DPO and aid == DPO_SM_EUI:
				return SUCCESS, kept["sm_eui"]
			if oid == DPO and aid == DPO_DL_CONFIG:
				return SUCCESS, kept["dl_config"]
			return UNKNOWN_ATTRIBUTE, b""
		if service == WRITE:
			if oid == DMO and aid == DMO_JOIN_CMD:
				if value == bytes([JOIN_CMD_RESET_TO_DEFAULTS]):
					self.kept = dict(DEFAULTS)
					return SUCCESS, b""
				if value == bytes([JOIN_CMD_RESTART_AS_PROVISIONED]):
					return SUCCESS, b""
				return BAD_VALUE, b""
			sizes = {DPO_NETWORK_ID: "subnet", DPO_SM_EUI: "sm_eui", DPO_DL_CONFIG: "dl_config"}
			if oid == DPO and aid in sizes:
				name = sizes[aid]
				if name != "dl_config" and len(value) != len(DEFAULTS[name]) or not value:
					return BAD_VALUE, b""
				kept[name] = bytes(value)
				return SUCCESS, b""
			return UNKNOWN_ATTRIBUTE, b""
		if service == EXECUTE:
			if oid == DPO and aid == DPO_WRITE_JOIN_KEY:
				# a 128-bit key, WCAP adds one wildcard byte after it
				if len(value) not in (16, 17):
					return BAD_VALUE, b""
				kept["join_key"] = bytes(value[:16])
				return SUCCESS, b""
			return UNKNOWN_ATTRIBUTE, b""
		return UNKNOWN_SERVICE, b""


if __name__ == "__main__":
	main(WciDevice)
