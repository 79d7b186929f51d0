"""Writers for the game's data files: Java DataOutputStream fields, ResourceArchive packs and flat PNGs."""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class Out:
    """Collects bytes the way java.io.DataOutputStream writes them."""

    def __init__(self):
        self.data = bytearray()

    def byte(self, v):
        self.data += struct.pack(">b", v if v < 128 else v - 256)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.data += struct.pack(">h", v if v < 32768 else v - 65536)
        return self

    def int(self, v):
        self.data += struct.pack(">i", v if v < 2 ** 31 else v - 2 ** 32)
        return self

    def long(self, v):
        self.data += struct.pack(">q", v)
        return self

    def utf(self, s):
        raw = bytearray()
        for ch in s:
            c = ord(ch)
            if 0 < c < 0x80:
                raw.append(c)
            elif c < 0x800:
                raw += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
            else:
                raw += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
        self.short(len(raw))
        self.data += raw
        return self

    def raw(self, b):
        self.data += b
        return self

    def bytes(self):
        return bytes(self.data)


def write(name, data):
    """Writes data to a resource path such as '/td_c.dat' or 'sprite/a.ani'."""
    path = os.path.join(RES, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def pak(entries):
    """ResourceArchive format: count, (name, size) per entry, then each entry's bytes XOR 0x01."""
    out = Out().short(len(entries))
    for name, data in entries:
        out.utf(name).int(len(data))
    for name, data in entries:
        out.raw(bytes(b ^ 0x01 for b in data))
    return out.bytes()


def png(width, height, rgb=0x808080):
    """A flat one-colour RGB PNG."""
    row = b"\0" + bytes([rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF]) * width
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))
