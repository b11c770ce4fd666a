#!/usr/bin/env python3
"""Stand-in (not the real far ends) for the TCP peers of tcp_bytestream/tcp_master and for a
simulator's PLI socket used by pli_bytestream/pli_master.

It listens on 127.0.0.1 on four ports (0 = any free port, or the ports given as arguments, in
this order) and prints "<service> <port>" for each, then serves until stdin closes:
  tcp_bytestream  sends the welcome line "SystemConsole BYTESTREAM", then echoes every byte;
  tcp_master      sends "SystemConsole MASTER", then reads packets (0x7C channel, 0x7A start,
                  0x7B before the last byte, 0x7D escape XOR 0x20) holding transactions
                  (code, 0, size, 32-bit address, write data; big-endian) and answers each on its
                  channel over a 64 KiB memory: read data, or code^0x80, 0, size for the rest;
  pli_bytestream  PLI messages (32-bit total length, 32-bit type; type 1 data, 10 timeout):
                  the data is echoed back in data messages;
  pli_master      the same messages carrying the packet stream of tcp_master.
"""
import socket
import sys
import threading

SOP, EOP, CHANNEL, ESCAPE = 0x7A, 0x7B, 0x7C, 0x7D
MEM_SIZE = 0x10000
PLI_DATA = 1
mem = bytearray(MEM_SIZE)
mem_lock = threading.Lock()


def transaction(p):
    if len(p) < 8:
        return b""
    code, size, addr = p[0], (p[2] << 8) | p[3], int.from_bytes(p[4:8], "big")
    fixed = code in (0x05, 0x15)
    addrs = []
    for i in range(size):
        a = addr if fixed else addr + i
        if a >= MEM_SIZE:
            break
        addrs.append(a)
    with mem_lock:
        if code & 0xF0 == 0x10:
            return bytes(mem[a] for a in addrs)
        if code & 0xF0 == 0x00:
            addrs = addrs[:len(p) - 8]
            for a, b in zip(addrs, p[8:]):
                mem[a] = b
        else:
            addrs = []
    return bytes([code ^ 0x80, 0, len(addrs) >> 8, len(addrs) & 0xFF])


def escaped(b):
    return bytes([ESCAPE, b ^ 0x20]) if SOP <= b <= ESCAPE else bytes([b])


def frame(channel, data):
    out = bytearray([CHANNEL])
    for shift in (28, 21, 14, 7):
        if channel >> shift:
            out += escaped(0x80 | ((channel >> shift) & 0x7F))
    out += escaped(channel & 0x7F)
    out.append(SOP)
    for i, b in enumerate(data):
        if i == len(data) - 1:
            out.append(EOP)
        out += escaped(b)
    return bytes(out)


class Master:
    """Packet decoder feeding transactions; feed() returns the framed answers."""

    def __init__(self):
        self.esc = self.in_channel = self.in_packet = self.last = False
        self.channel = 0
        self.packet = bytearray()

    def feed(self, data):
        out = bytearray()
        for b in data:
            if self.esc:
                self.esc = False
                b ^= 0x20
            elif b == ESCAPE:
                self.esc = True
                continue
            elif b == CHANNEL:
                self.in_channel, self.channel = True, 0
                continue
            elif b == SOP:
                self.in_channel, self.in_packet, self.last = False, True, False
                self.packet = bytearray()
                continue
            elif b == EOP:
                self.last = True
                continue
            if self.in_channel:
                self.channel = (self.channel << 7) | (b & 0x7F)
                self.in_channel = bool(b & 0x80)
            elif self.in_packet:
                self.packet.append(b)
                if self.last:
                    self.in_packet = False
                    out += frame(self.channel, transaction(self.packet))
        return bytes(out)


def recv_exact(conn, n):
    data = bytearray()
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            return None
        data += chunk
    return bytes(data)


def serve(conn, kind):
    with conn:
        engine = Master().feed if kind.endswith("master") else (lambda d: d)
        if kind.startswith("tcp"):
            conn.sendall(b"SystemConsole %s\n" % (b"MASTER" if kind == "tcp_master" else b"BYTESTREAM"))
            while True:
                data = conn.recv(4096)
                if not data:
                    return
                answer = engine(data)
                if answer:
                    conn.sendall(answer)
        while True:
            header = recv_exact(conn, 8)
            if header is None:
                return
            length, mtype = int.from_bytes(header[:4], "big"), int.from_bytes(header[4:], "big")
            body = recv_exact(conn, max(length - 8, 0))
            if body is None:
                return
            if mtype == PLI_DATA:
                answer = engine(body)
                if answer:
                    conn.sendall((len(answer) + 8).to_bytes(4, "big") + PLI_DATA.to_bytes(4, "big") + answer)


def listen(kind, port):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", port))
    server.listen(4)

    def accept():
        while True:
            conn, _ = server.accept()
            threading.Thread(target=serve, args=(conn, kind), daemon=True).start()

    threading.Thread(target=accept, daemon=True).start()
    return server.getsockname()[1]


if __name__ == "__main__":
    kinds = ["tcp_bytestream", "tcp_master", "pli_bytestream", "pli_master"]
    ports = [int(a) for a in sys.argv[1:]] + [0] * len(kinds)
    for kind, port in zip(kinds, ports):
        print(kind, listen(kind, port), flush=True)
    sys.stdin.read()
