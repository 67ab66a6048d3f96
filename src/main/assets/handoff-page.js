// Page helper for a handoff task. HandoffController puts its config {origin, token, key,
// mimeMarker, names, allImages} in place of the placeholder on the last line, evaluates this file
// in the new tab and then calls window[key].NAME(args); every method answers a plain object
// ({error: "code"} on failure). The file's last expression is its answer, as a JSON string.
(function (config) {
  'use strict';
  // Selectors for the service's page, kept in one place.
  var SEL = {
    composer: '#prompt-textarea',
    form: 'form',
    send: '[data-testid="send-button"], button[aria-label="Send prompt"], button[aria-label="发送提示"]',
    stop: '[data-testid="stop-button"], button[aria-label="Stop streaming"], button[aria-label="停止流式传输"]',
    login: '[data-testid="login-button"], [data-testid="signup-button"], a[href*="/auth/login"]',
    messages: '[data-message-author-role]',
    userMessages: '[data-message-author-role="user"]',
    fileInput: 'input[type="file"]',
    remover: 'button[aria-label^="Remove" i], button[aria-label*="移除"], button[aria-label*="删除文件"]',
    busy: '[role="progressbar"], .animate-spin',
    error: '[role="alert"]'
  };

  if (window !== window.top || location.origin !== config.origin) {
    return JSON.stringify({error: 'origin'});
  }

  var saved = null;
  var overlay = null;

  function composer() { return document.querySelector(SEL.composer); }

  function area() {
    var input = composer();
    return (input && input.closest(SEL.form)) || document;
  }

  function textOf(node) {
    if (!node) return '';
    return node.tagName === 'TEXTAREA' ? node.value : (node.innerText || node.textContent || '');
  }

  function visible(node) {
    if (!node) return false;
    var box = node.getBoundingClientRect();
    return box.width > 0 && box.height > 0;
  }

  function fileInput() {
    var inputs = Array.prototype.slice.call(area().querySelectorAll(SEL.fileInput));
    if (!inputs.length) inputs = Array.prototype.slice.call(document.querySelectorAll(SEL.fileInput));
    var images = inputs.filter(function (input) { return /image/.test(input.accept || ''); });
    // A control that takes more than images: no accept list, or one with other types in it.
    var general = inputs.filter(function (input) {
      return !/^\s*image\/[^,]*(\s*,\s*image\/[^,]*)*\s*$/.test(input.accept || '');
    });
    if (config.allImages && images.length) return images[0];
    return general[0] || inputs[0] || null;
  }

  function restore() {
    if (saved) {
      if (saved.accept === null) saved.input.removeAttribute('accept');
      else saved.input.setAttribute('accept', saved.accept);
      if (saved.multiple) saved.input.setAttribute('multiple', '');
      else saved.input.removeAttribute('multiple');
      saved = null;
    }
    if (overlay && overlay.parentNode) overlay.parentNode.removeChild(overlay);
    overlay = null;
    return {ok: true};
  }

  var helper = {
    token: config.token,

    state: function (includeLast) {
      var input = composer();
      var form = area();
      var messages = document.querySelectorAll(SEL.messages).length;
      var send = document.querySelector(SEL.send);
      var removers = form === document ? [] : Array.prototype.slice.call(form.querySelectorAll(SEL.remover));
      var result = {
        login: !!document.querySelector(SEL.login) && !input,
        composer: !!input,
        fresh: messages === 0 && !/^\/c\//.test(location.pathname),
        text: textOf(input),
        messages: messages,
        generating: !!document.querySelector(SEL.stop),
        busy: form !== document && !!form.querySelector(SEL.busy),
        error: form !== document && !!form.querySelector(SEL.error),
        removers: removers.length,
        attachments: removers.map(function (button) {
          var tile = button.parentElement || button;
          return (tile.innerText || '') + ' ' + (tile.getAttribute('title') || '') + ' '
              + (button.getAttribute('aria-label') || '');
        }),
        send: !!send && !send.disabled && send.getAttribute('aria-disabled') !== 'true'
      };
      if (includeLast) {
        var users = document.querySelectorAll(SEL.userMessages);
        result.last = users.length ? textOf(users[users.length - 1]) : '';
      }
      return result;
    },

    upload: function () {
      var input = fileInput();
      var target = composer();
      if (!input || !target || !visible(target)) return {wait: true};
      if (!saved) {
        saved = {input: input, accept: input.getAttribute('accept'), multiple: input.hasAttribute('multiple')};
        input.setAttribute('multiple', '');
        input.setAttribute('accept', (saved.accept ? saved.accept + ',' : '') + config.mimeMarker);
      }
      if (!overlay) {
        // A real tap on this transparent button is the user activation that lets it open the
        // page's own file chooser.
        overlay = document.createElement('button');
        overlay.type = 'button';
        overlay.setAttribute('aria-hidden', 'true');
        overlay.style.cssText = 'position:fixed;width:48px;height:48px;margin:0;padding:0;border:0;'
            + 'opacity:0.01;z-index:2147483647;';
        var box = target.getBoundingClientRect();
        overlay.style.left = Math.max(0, Math.round(box.left + box.width / 2 - 24)) + 'px';
        overlay.style.top = Math.max(0, Math.round(box.top + box.height / 2 - 24)) + 'px';
        overlay.addEventListener('click', function (event) {
          event.preventDefault();
          event.stopPropagation();
          if (saved) saved.input.click();
        }, true);
        document.body.appendChild(overlay);
      }
      var rect = overlay.getBoundingClientRect();
      return {x: rect.left + rect.width / 2, y: rect.top + rect.height / 2};
    },

    restore: restore,

    focus: function () {
      var input = composer();
      if (!input) return {error: 'composer'};
      input.focus();
      if (input.tagName === 'TEXTAREA') {
        input.setSelectionRange(input.value.length, input.value.length);
      } else {
        var range = document.createRange();
        range.selectNodeContents(input);
        range.collapse(false);
        var selection = window.getSelection();
        selection.removeAllRanges();
        selection.addRange(range);
      }
      return {ok: true};
    },

    send: function () {
      var button = document.querySelector(SEL.send);
      if (!button || button.disabled) return {error: 'send'};
      button.click();
      return {ok: true};
    },

    cleanup: function () {
      restore();
      delete window[config.key];
      return {ok: true};
    }
  };

  window[config.key] = helper;
  return JSON.stringify({ok: true});
})(__CONFIG__);
