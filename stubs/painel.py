#!/usr/bin/env python3
"""Stand-in do painel (o servidor do MPlayer), que não pode ser usado aqui.

Serve as seis chamadas api/player/... de network/ApiService.kt e as mídias de stubs/media, e
recebe os atos do operador como chamadas HTTP simples. O estado fica em memória; o ponto, a
config e a playlist vêm de stubs/painel.json, relido a cada pedido (pode ser editado com o app
rodando).

    python3 stubs/painel.py [--host 127.0.0.1] [--port 8000]

Operador:
    GET  /operador/dispositivos                      dispositivos, códigos e o que enviaram
    POST /operador/ativar/<codigo>                   ativa o aparelho desse código
    POST /operador/desativar/<hardware_id>           desativa o aparelho
    POST /operador/comando/<hardware_id>/<comando>   enfileira restart_device ou reset_device
"""
import argparse
import hashlib
import json
import os
import random
import string
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PASTA = os.path.dirname(os.path.abspath(__file__))
DADOS = os.path.join(PASTA, "painel.json")
MIDIA = os.path.join(PASTA, "media")
COMANDOS = ("restart_device", "reset_device")

# hardware_id -> {codigo, usado, ativo, desativado, comandos, logs, logcat}
dispositivos = {}


def dispositivo(hardware_id):
    return dispositivos.setdefault(hardware_id, {
        "codigo": None, "usado": False, "ativo": False, "desativado": False, "comandos": [], "logs": [], "logcat": []})


def novo_codigo():
    usados = {d["codigo"] for d in dispositivos.values()}
    while True:
        codigo = "".join(random.choices(string.ascii_uppercase + string.digits, k=6))
        if codigo not in usados:
            return codigo


class Painel(BaseHTTPRequestHandler):

    def responder(self, status, corpo=None, tipo="application/json"):
        dados = b"" if corpo is None else corpo if isinstance(corpo, bytes) else json.dumps(corpo).encode()
        self.send_response(status)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def corpo(self):
        tamanho = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(tamanho) or b"{}")

    def do_GET(self):
        partes = self.path.split("?")[0].strip("/").split("/")
        if partes[:3] == ["api", "player", "playlist"] and len(partes) == 4:
            with open(DADOS, encoding="utf-8") as f:
                dados = json.load(f)
            base = "http://%s/media/" % self.headers.get("Host")
            playlist = []
            for item in dados.get("playlist", []):
                item = dict(item)
                item["url"] = base + item.pop("arquivo")
                playlist.append(item)
            resumo = hashlib.sha256(json.dumps(playlist, sort_keys=True).encode()).hexdigest()
            self.responder(200, {"playlist_hash": resumo, "ponto_info": dados.get("ponto_info"), "playlist": playlist})
        elif partes[:3] == ["api", "player", "sync-app"] and len(partes) == 4:
            d = dispositivos.get(partes[3])
            if d is None or not (d["ativo"] or d["desativado"]):
                self.responder(404, {"erro": "dispositivo não ativado"})
            elif d["desativado"]:
                self.responder(200, {"ativo": False})
            else:
                with open(DADOS, encoding="utf-8") as f:
                    config = json.load(f).get("config")
                comandos = {c: c in d["comandos"] for c in COMANDOS}
                d["comandos"].clear()
                self.responder(200, {"ativo": True, "config": config, "comandos": comandos})
        elif partes[0] == "media" and len(partes) > 1:
            caminho = os.path.realpath(os.path.join(MIDIA, *partes[1:]))
            if not caminho.startswith(MIDIA + os.sep) or not os.path.isfile(caminho):
                return self.responder(404)
            tipos = {".png": "image/png", ".mp4": "video/mp4", ".html": "text/html"}
            with open(caminho, "rb") as f:
                self.responder(200, f.read(), tipos.get(os.path.splitext(caminho)[1], "application/octet-stream"))
        elif partes == ["operador", "dispositivos"]:
            self.responder(200, dispositivos)
        else:
            self.responder(404)

    def do_POST(self):
        partes = self.path.split("?")[0].strip("/").split("/")
        if partes == ["api", "player", "gerar-codigo"]:
            d = dispositivo(self.corpo()["hardware_id"])
            # O mesmo código até ser usado
            if d["codigo"] is None or d["usado"]:
                d["codigo"], d["usado"] = novo_codigo(), False
            self.responder(200, {"codigo": d["codigo"], "ativo": False})
        elif partes == ["api", "player", "checar-ativacao"]:
            d = dispositivos.get(self.corpo()["hardware_id"])
            self.responder(200, {"ativo": bool(d and d["ativo"])})
        elif partes[:3] == ["api", "player", "sync"] and partes[4:] == ["logs"]:
            dispositivo(partes[3])["logs"].append(self.corpo())
            self.responder(200)
        elif partes[:3] == ["api", "player", "logdevice"] and len(partes) == 4:
            dispositivo(partes[3])["logcat"].append(self.corpo())
            self.responder(200)
        elif partes[:2] == ["operador", "ativar"] and len(partes) == 3:
            for d in dispositivos.values():
                if d["codigo"] == partes[2] and not d["usado"]:
                    d["ativo"], d["desativado"], d["usado"] = True, False, True
                    return self.responder(200, {"ativado": partes[2]})
            self.responder(404, {"erro": "código desconhecido"})
        elif partes[:2] == ["operador", "desativar"] and len(partes) == 3 and partes[2] in dispositivos:
            d = dispositivos[partes[2]]
            d["ativo"], d["desativado"] = False, True
            self.responder(200, {"desativado": partes[2]})
        elif partes[:2] == ["operador", "comando"] and len(partes) == 4 and partes[3] in COMANDOS \
                and partes[2] in dispositivos:
            dispositivos[partes[2]]["comandos"].append(partes[3])
            self.responder(200, {"enfileirado": partes[3]})
        else:
            self.responder(404)


if __name__ == "__main__":
    argumentos = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    argumentos.add_argument("--host", default="127.0.0.1")
    argumentos.add_argument("--port", type=int, default=8000)
    a = argumentos.parse_args()
    print("Painel stand-in em http://%s:%d/" % (a.host, a.port), flush=True)
    ThreadingHTTPServer((a.host, a.port), Painel).serve_forever()
