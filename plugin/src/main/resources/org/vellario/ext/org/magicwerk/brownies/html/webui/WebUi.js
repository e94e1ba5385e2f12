// Page side of WebUi: connects to the WebUi server, carries out its messages and sends the page's
// messages to it. WebUi.getJsSource() defines WS_PORT before this script.
//
// Server messages (JSON):
//   { type: "addCss", file: url } or { type: "addCss", text: css }
//   { type: "addHtml", html: html, target: CSS selector (body if empty), mode: "append" | "prepend" | "html" | "text" }
//   { type: "executeJs", src: code }
// Page messages: sendMessage(obj) sends obj as JSON.

let webUiSocket = null;
let webUiOpened = false;

function connect() {
	webUiSocket = new WebSocket("ws://localhost:" + WS_PORT);
	webUiSocket.onopen = function() {
		webUiOpened = true;
	};
	webUiSocket.onclose = function() {
		// The page may be loaded before the server listens: retry until the first connection
		if (!webUiOpened) {
			setTimeout(connect, 500);
		}
	};
	webUiSocket.onmessage = function(event) {
		handleMessage(JSON.parse(event.data));
	};
}

function handleMessage(msg) {
	if (msg.type == "addCss") {
		let elem;
		if (msg.file) {
			elem = document.createElement("link");
			elem.rel = "stylesheet";
			elem.href = msg.file;
		} else {
			elem = document.createElement("style");
			elem.textContent = msg.text;
		}
		document.head.appendChild(elem);
	} else if (msg.type == "addHtml") {
		let target = msg.target ? document.querySelector(msg.target) : document.body;
		if (msg.mode == "append") {
			target.insertAdjacentHTML("beforeend", msg.html);
		} else if (msg.mode == "prepend") {
			target.insertAdjacentHTML("afterbegin", msg.html);
		} else if (msg.mode == "html") {
			target.innerHTML = msg.html;
		} else if (msg.mode == "text") {
			target.textContent = msg.html;
		}
	} else if (msg.type == "executeJs") {
		// Indirect eval runs the code in global scope
		(0, eval)(msg.src);
	}
}

/** Sends message object as JSON to the server */
function sendMessage(obj) {
	webUiSocket.send(JSON.stringify(obj));
}

connect();
