"""Stand-in for the servers of the Chinese-language city portal that the Solvobex
Android app (com.solvobex.solvobex) talks to.

It answers every request the app's models make (model/*.java): news (channels,
lists, article detail, comments, picture and video news), forum ("bbs": sections,
day/week/month hot lists, category posts, post detail, new post, reply), blogs,
bookmarks, news comments, login/logout ("passport"), private messages and the
privacy text.  Requests come through the JVM's HTTP proxy settings, so the request
line holds an absolute URI (http://api.portal.example/service/api/?func=..&act=..)
and any host is accepted: API calls are routed by the query's func + act, any other
path (images, web pages) gets a small plain PNG, its colour picked by the path.

The data comes from a seed file (data.json beside this file), is held in memory and
every answer is computed from the request, so POSTs change what later GETs return.
Sign-in is a plain stand-in: any user name listed in the data file gets a token
(passwords are not checked); writes and private lists need a live token.

    python3 stubs/portal/server.py --port N [--data stubs/portal/data.json]

prints "listening on 127.0.0.1:N" (port 0 picks a free port).  Standard library only.
"""
import argparse
import datetime
import json
import os
import re
import secrets
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

REFUSED = {"msg": 0}
OK = {"msg": 1}


def plain_png(rgb, w=16, h=16):
    """A small PNG of one colour, built by hand."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def num(value):
    """The int in a request value, or None for absent/"null"/"" or anything not a number."""
    try:
        return int(value)
    except (TypeError, ValueError):
        return None


def now():
    return time.strftime("%Y-%m-%d %H:%M")


def next_id(items, key="postid"):
    return str(max([int(i[key]) for i in items] or [0]) + 1)


def page_after(items, lastid, size, key="postid"):
    """Newest first (highest id first); the items after lastid; and whether more remain."""
    items = sorted(items, key=lambda i: int(i[key]), reverse=True)
    last = num(lastid)
    if last:
        items = [i for i in items if int(i[key]) < last]
    return items[:size], len(items) > size


def pick(item, *keys):
    return {k: item.get(k, "") for k in keys}


class Portal:
    def __init__(self, data):
        self.d = data
        self.size = data["page_size"]
        self.tokens = {}  # token -> userid
        self.lock = threading.Lock()
        self.users = {u["userid"]: u for u in data["users"]}
        self.bloggers = {b["blogid"]: b for b in data["bloggers"]}
        self.articles = {a["postid"]: a for a in data["news"]["articles"]}
        self.forum = {p["postid"]: p for p in data["forum"]["posts"]}
        self.blogs = {p["postid"]: p for p in data["blog"]["posts"]}

    # ---- helpers -------------------------------------------------------------
    def _person(self, name):
        """The userid of a user or blogger (bloggers need not be able to sign in) found by name."""
        people = [(u["username"], u["userid"]) for u in self.d["users"] + self.d["bloggers"]]
        return next((uid for uname, uid in people if uname == name), None)

    def _signed_in(self, p):
        """The user whose live token the request carries (and whose userid it names, if any)."""
        uid = self.tokens.get(p.get("token") or "")
        if uid is None or (p.get("userid") and p["userid"] != uid):
            return None
        return self.users[uid]

    def _blogger_of(self, post):
        return self.bloggers[post["blogid"]]

    # ---- news ----------------------------------------------------------------
    def news_channel(self, p):
        return self.d["news"]["channels"]

    def news_list(self, p):
        mine = [a for a in self.d["news"]["articles"] if a["channel"] == p.get("channel")]
        items, _ = page_after(mine, p.get("lastid"), self.size["news"])
        return [dict(pick(a, "postid", "channel", "title", "dateline", "view", "images", "source"),
                     comments=str(len(a["comments"]))) for a in items]

    def news_view(self, p):
        a = self.articles.get(p.get("postid"))
        if a is None:
            return REFUSED
        main = pick(a, "postid", "channel", "title", "source", "dateline", "view", "msgbody")
        main.update(basecode=a["channel"], comments=str(len(a["comments"])),
                    url="http://www.news-portal.example/news/%s/%s.html" % (a["channel"], a["postid"]))
        return {"main": main}

    def news_comment(self, p):
        a = self.articles.get(p.get("postid"))
        return page_after(a["comments"], p.get("lastid"), self.size["comments"])[0] if a else []

    def _media(self, kind, p):  # picture / video news: paged by their own "id"
        items, _ = page_after(self.d["news"][kind + "s"], p.get("lastid"), self.size[kind], key="id")
        return [dict(i, comment=str(len(self.articles[i["postid"]]["comments"]))) for i in items]

    def news_pic(self, p):
        return self._media("pic", p)

    def news_video(self, p):
        return self._media("video", p)

    def addcomment(self, p):  # news comment: ?act=addcomment, no func
        user, a = self._signed_in(p), self.articles.get(p.get("postid"))
        if not user or not a or not p.get("content", "").strip():
            return REFUSED
        cid = next_id([c for x in self.d["news"]["articles"] for c in x["comments"]])
        a["comments"].append({"postid": cid, "userid": user["userid"], "username": user["username"],
                              "userphoto": user["avatar"], "dateline": now(), "msgbody": p["content"]})
        return dict(OK, postid=cid)

    # ---- forum ---------------------------------------------------------------
    def bbs_category(self, p):
        return self.d["forum"]["sections"]

    def bbs_index(self, p):
        today = datetime.date.fromisoformat(self.d["today"])
        def age(post):
            return (today - datetime.date.fromisoformat(post["dateline"][:10])).days
        def hot(days):
            posts = [x for x in self.d["forum"]["posts"] if age(x) < days]
            posts.sort(key=lambda x: int(x["view"]), reverse=True)
            return [dict(pick(x, "subid", "postid", "title", "username", "view", "dateline"),
                         ID=x["postid"], user_cid=x["userid"]) for x in posts[:self.size["forum_index"]]]
        return {"daylist": hot(1), "weeklist": hot(7), "monthlist": hot(30)}

    def bbs_list(self, p):
        typ = p.get("type") or "all"
        posts = [x for x in self.d["forum"]["posts"]
                 if x["subid"] == p.get("subid") and typ in ("all", x["type"])]
        items, more = page_after(posts, p.get("lastid"), self.size["forum"])
        return {"hasmore": int(more), "data": [
            dict(pick(x, "postid", "subid", "type", "title", "username", "dateline"),
                 basecode="bbs", threadcode=x["postid"], num=x["view"]) for x in items]}

    def bbs_view(self, p):
        post = self.forum.get(p.get("postid"))
        if post is None:
            return REFUSED
        main = pick(post, "postid", "subid", "title", "username", "userid", "dateline", "msgbody")
        main.update(countreply=str(len(post["replies"])), countread=post["view"], basecode="bbs",
                    url="http://www.news-portal.example/bbs/view.php?subid=%s&postid=%s" % (post["subid"], post["postid"]))
        out = {"main": main, "list": post["replies"]}
        ids = sorted(int(x["postid"]) for x in self.d["forum"]["posts"] if x["subid"] == post["subid"])
        older = [i for i in ids if i < int(post["postid"])]
        newer = [i for i in ids if i > int(post["postid"])]
        if older:
            out["previous_post"] = pick(self.forum[str(older[-1])], "postid", "title", "subid")
        if newer:
            out["next_post"] = pick(self.forum[str(newer[0])], "postid", "title", "subid")
        return out

    def bbs_add(self, p):
        user = self._signed_in(p)
        subids = [c["subid"] for s in self.d["forum"]["sections"].values() for c in s["list"]]
        if not user or p.get("subid") not in subids or not p.get("title", "").strip():
            return REFUSED
        post = {"postid": next_id(self.d["forum"]["posts"]), "subid": p["subid"], "type": "",
                "title": p["title"], "userid": user["userid"], "username": user["username"],
                "dateline": now(), "view": "0", "msgbody": p.get("content", ""), "replies": []}
        self.d["forum"]["posts"].append(post)
        self.forum[post["postid"]] = post
        return dict(OK, postid=post["postid"])

    def bbs_reply(self, p):
        user, post = self._signed_in(p), self.forum.get(p.get("subjectID"))
        if not user or not post or not p.get("title", "").strip():
            return REFUSED
        rid = next_id([r for x in self.d["forum"]["posts"] for r in x["replies"]])
        post["replies"].append({"postid": rid, "userid": user["userid"], "username": user["username"],
                                "userface": user["avatar"], "dateline": now(), "title": p["title"], "countreply": "0"})
        return dict(OK, postid=rid)

    # ---- blog ----------------------------------------------------------------
    def _blog_item(self, post):
        b = self._blogger_of(post)
        return dict(pick(post, "postid", "blogid", "catid", "title", "date", "dateline", "view", "images", "msg"),
                    userid=b["userid"], username=b["username"], comments=str(len(post["comments"])))

    def blog_index(self, p):
        posts = sorted(self.d["blog"]["posts"], key=lambda x: int(x["postid"]), reverse=True)
        start, count = max(num(p.get("fromn")) or 0, 0), num(p.get("pagenum")) or self.size["blog"]
        return [self._blog_item(x) for x in posts[start:start + count]]

    def blog_view(self, p):  # looked up by id only; dateline is ignored
        post = self.blogs.get(p.get("id"))
        if post is None:
            return REFUSED
        b = self._blogger_of(post)
        blog = dict(self._blog_item(post), userphoto=b["userphoto"], msgbody=post["msgbody"],
                    url="http://www.news-portal.example/blog/%s/%s.html" % (post["blogid"], post["postid"]))
        return {"blog": blog, "comment": [dict(c, comments="0") for c in post["comments"]]}

    def blog_blogger(self, p):
        b = next((x for x in self.d["bloggers"] if x["userid"] == p.get("userid")), None)
        if b is None:
            return REFUSED
        views = sum(int(x["view"]) for x in self.d["blog"]["posts"] if x["blogid"] == b["blogid"])
        return dict(pick(b, "userid", "username", "userphoto", "blogid", "bloggertitle", "description"),
                    totalview=str(views))

    def blog_latestreplies(self, p):
        replies = [dict(c, subjectid=x["postid"]) for x in self.d["blog"]["posts"]
                   if x["blogid"] == p.get("blogid") for c in x["comments"]]
        return page_after(replies, None, self.size["latestreplies"])[0]

    def _blogger_posts(self, userid):
        b = next((x for x in self.d["bloggers"] if x["userid"] == userid), None)
        return [x for x in self.d["blog"]["posts"] if b and x["blogid"] == b["blogid"]]

    def blog_list(self, p):
        posts = [x for x in self._blogger_posts(p.get("userid"))
                 if not num(p.get("catid")) or x["catid"] == p.get("catid")]
        items, _ = page_after(posts, None, num(p.get("pagenum")) or len(posts))
        return [self._blog_item(x) for x in items]

    def blog_usercate(self, p):
        b = next((x for x in self.d["bloggers"] if x["userid"] == p.get("userid")), None)
        posts = self._blogger_posts(p.get("userid"))
        return [dict(c, n=str(sum(x["catid"] == c["catid"] for x in posts))) for c in (b["categories"] if b else [])]

    def blog_reply(self, p):
        user, post = self._signed_in(p), self.blogs.get(p.get("subjectID"))
        if not user or not post or not p.get("content", "").strip():
            return REFUSED
        cid = next_id([c for x in self.d["blog"]["posts"] for c in x["comments"]])
        post["comments"].append({"postid": cid, "userid": user["userid"], "username": user["username"],
                                 "userphoto": user["avatar"], "dateline": now(), "msgbody": p["content"]})
        return dict(OK, postid=cid)

    # ---- bookmarks -----------------------------------------------------------
    def bookmark_index(self, p):
        user = self._signed_in(p)
        if not user:
            return REFUSED
        mine = [b for b in self.d["bookmarks"] if b["userid"] == user["userid"]]
        items, _ = page_after(mine, None, num(p.get("pagenum")) or len(mine), key="ID")
        return {"list": [pick(b, "ID", "Name", "URL", "ModifyDate") for b in items]}

    def bookmark_add(self, p):
        user = self._signed_in(p)
        if not user or not p.get("url"):
            return REFUSED
        self.d["bookmarks"] = [b for b in self.d["bookmarks"]
                               if not (b["userid"] == user["userid"] and b["URL"] == p["url"])]
        mark = {"ID": next_id(self.d["bookmarks"] or [{"ID": "8000"}], key="ID"), "userid": user["userid"],
                "Name": p.get("title") or p["url"], "URL": p["url"], "ModifyDate": now()}
        self.d["bookmarks"].append(mark)
        return dict(OK, ID=mark["ID"])

    def bookmark_delete(self, p):
        user = self._signed_in(p)
        ids = {v for k, v in p.items() if re.fullmatch(r"ID(\[\d*\])?", k)}
        gone = [b for b in self.d["bookmarks"] if b["userid"] == (user or {}).get("userid") and b["ID"] in ids]
        if not user or not gone:
            return REFUSED
        self.d["bookmarks"] = [b for b in self.d["bookmarks"] if b not in gone]
        return OK

    # ---- passport ------------------------------------------------------------
    def passport_login(self, p):
        user = next((u for u in self.d["users"] if u["username"] == p.get("username")), None)
        if user is None:
            return {"msg": "用户名或密码错误"}
        token = secrets.token_hex(16)
        self.tokens[token] = user["userid"]
        return dict(pick(user, "userid", "username", "avatar", "blogid", "gender"), token=token)

    def passport_logout(self, p):
        return {"msg": self.tokens.pop(p.get("token") or "", None) is not None}

    def passport_privacy(self, p):
        return {"content": self.d["privacy"]}

    # ---- private messages ----------------------------------------------------
    def message_list(self, p):
        user = self._signed_in(p)
        if not user:
            return REFUSED
        inbox = [m for m in self.d["messages"] if m["touserid"] == user["userid"]]
        unread = [m for m in inbox if m["view"] == "0"]
        shown = unread if p.get("type") == "unread" else inbox
        size, page = self.size["messages"], max(num(p.get("page")) or 0, 0)
        ordered = page_after(shown, None, len(shown))[0]
        items = ordered[page * size:(page + 1) * size]
        return {"list": [dict(m, reply="0", flag="0") for m in items], "unread": len(unread),
                "hasmore": int(len(ordered) > (page + 1) * size)}

    def message_view(self, p):
        user = self._signed_in(p)
        m = next((m for m in self.d["messages"] if m["postid"] == p.get("postid")), None)
        if not user or not m or user["userid"] not in (m["userid"], m["touserid"]):
            return REFUSED
        if m["touserid"] == user["userid"]:
            m["view"] = "1"
        return dict(m, reply="0", flag="0")

    def message_send(self, p):
        user, to = self._signed_in(p), self._person(p.get("tousername"))
        if not user or not to or to == user["userid"] or not p.get("msgcontent", "").strip():
            return REFUSED
        m = {"postid": next_id(self.d["messages"]), "userid": user["userid"], "username": user["username"],
             "touserid": to, "title": p.get("msgtitle", ""), "msgbody": p["msgcontent"],
             "dateline": now(), "view": "0"}
        self.d["messages"].append(m)
        return dict(OK, postid=m["postid"])

    # ---- dispatch --------------------------------------------------------------
    def answer(self, p):
        """(status, JSON-able body) for the API call named by the params' func + act."""
        func, act = p.get("func", ""), p.get("act", "")
        name = "addcomment" if act == "addcomment" else "%s_%s" % (func, act)
        method = getattr(self, name, None) if re.fullmatch(r"[a-z]+(_[a-z]+)?", name) else None
        if method is None:
            return 404, {"msg": 0, "error": "unknown func=%s act=%s" % (func, act)}
        with self.lock:
            return 200, method(p)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    portal = None
    pngs = [plain_png(rgb) for rgb in ((74, 127, 193), (224, 112, 90), (96, 110, 128))]

    def do_GET(self):
        self.serve(b"")

    def do_POST(self):
        self.serve(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def serve(self, body):
        url = urlsplit(self.path)
        if not re.sub("/+", "/", url.path).rstrip("/").endswith("/service/api"):
            return self.send(200, "image/png", self.pngs[zlib.crc32(url.path.encode()) % len(self.pngs)])
        params = dict(parse_qsl(url.query, keep_blank_values=True))
        params.update(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
        try:
            status, obj = self.portal.answer(params)
        except Exception as e:  # a bug here should not hang the app
            status, obj = 500, {"msg": 0, "error": repr(e)}
        self.send(status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode("utf-8"))

    def send(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.portal = Portal(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on %s:%d" % server.server_address[:2], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
