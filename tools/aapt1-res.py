"""Rewrites a library's res/ files into the form Debian's aapt 1 reads: <id name="x"/> becomes
<item type="id" name="x"/>, an <attr> named twice inside one <declare-styleable> is kept once,
a framework attribute takes no format, and a layout may name an id before the view that defines it."""
import pathlib
import re
import sys

for path in pathlib.Path(sys.argv[1]).glob("values*/*.xml"):
    text = path.read_text(encoding="utf-8")
    new = re.sub(r'<id name="', '<item type="id" name="', text)
    new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)

    def dedupe(match):
        seen = set()

        def keep(attr):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return attr.group(0)

        return re.sub(r'<attr [^>]*/>', keep, match.group(0))

    new = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, new, flags=re.S)
    if new != text:
        path.write_text(new, encoding="utf-8")

for path in pathlib.Path(sys.argv[1]).glob("layout*/*.xml"):
    text = path.read_text(encoding="utf-8")
    if '"@id/' in text:
        path.write_text(text.replace('"@id/', '"@+id/'), encoding="utf-8")
