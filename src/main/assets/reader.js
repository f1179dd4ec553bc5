/* The reader's page script, run in each EPUB section after it loads. It applies the appearance of
   ReaderSettings, paints the saved highlights as links of the reader's action scheme, reports the
   selection to the reader (bridge "Reader") as offsets in the section's text, and marks the search
   match that the reader asks for. Offsets count UTF-16 units of the body's text, as the reader's
   Java side does. */
(function () {
  if (window.readerInit) return;

  function textNodes() {
    var nodes = [], walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), node;
    while ((node = walker.nextNode())) nodes.push(node);
    return nodes;
  }

  function offsetOf(container, offset) {
    var range = document.createRange();
    range.setStart(document.body, 0);
    range.setEnd(container, offset);
    return range.toString().length;
  }

  // Wraps the text between two offsets in elements made by make(), one per text node crossed.
  function wrap(start, end, make) {
    var at = 0, made = [];
    textNodes().forEach(function (node) {
      var from = at, to = at + node.length;
      at = to;
      if (to <= start || from >= end || /^(script|style)$/i.test(node.parentNode.nodeName)) return;
      var target = node, cut = Math.min(end, to) - from, skip = Math.max(start, from) - from;
      if (cut < target.length) target.splitText(cut);
      if (skip > 0) target = target.splitText(skip);
      var element = make();
      target.parentNode.insertBefore(element, target);
      element.appendChild(target);
      made.push(element);
    });
    return made;
  }

  function apply(config) {
    var style = document.getElementById('reader-style');
    if (!style) {
      style = document.createElement('style');
      style.id = 'reader-style';
      (document.head || document.documentElement).appendChild(style);
    }
    style.textContent = config.css;
    var root = document.documentElement;
    root.className = (root.className || '').replace(/\breader-(day|sepia|night|serif|sans)\b/g, '').trim()
      + ' reader-' + config.theme + ' reader-' + config.fontFamily;
    root.style.setProperty('--reader-font-scale', config.fontScale + '%');
    root.style.setProperty('--reader-line-height', String(config.lineHeight));
    root.style.setProperty('--reader-margin', config.margin + 'px');
  }

  // Where a saved passage starts now: its offsets, else its quote with its context, else the
  // quote alone when it occurs once.
  function locate(text, mark) {
    if (text.substring(mark.start, mark.end) === mark.quote) return mark.start;
    var at = text.indexOf(mark.prefix + mark.quote + mark.suffix);
    if (at >= 0) return at + mark.prefix.length;
    at = text.indexOf(mark.quote);
    return at >= 0 && text.indexOf(mark.quote, at + 1) < 0 ? at : -1;
  }

  function paint(marks, action) {
    var text = document.body.textContent, unplaced = 0;
    marks.forEach(function (mark) {
      var start = locate(text, mark);
      if (start < 0) { unplaced++; return; }
      wrap(start, start + mark.quote.length, function () {
        var link = document.createElement('a');
        link.className = 'reader-mark reader-' + mark.color;
        link.setAttribute('data-annotation', mark.id);
        link.setAttribute('href', 'ministry-reader://annotation/' + action + '/' + mark.id);
        return link;
      });
    });
    if (unplaced > 0) Reader.unplaced(unplaced);
  }

  function reportSelection() {
    var selection = window.getSelection();
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) { Reader.selected(''); return; }
    var range = selection.getRangeAt(0), text = document.body.textContent;
    var start = offsetOf(range.startContainer, range.startOffset), end = offsetOf(range.endContainer, range.endOffset);
    if (end <= start) { Reader.selected(''); return; }
    Reader.selected(JSON.stringify({ start: start, end: end, quote: text.substring(start, end),
      prefix: text.substring(Math.max(0, start - 32), start), suffix: text.substring(end, end + 32) }));
  }

  window.readerApply = apply;

  var painted = false;

  window.readerInit = function (config, marks, action, focus, anchor) {
    apply(config);
    // A page that reports its load twice (a jump to an anchor) is painted once.
    if (!painted) {
      paint(marks, action);
      document.addEventListener('selectionchange', reportSelection);
      painted = true;
    }
    if (focus) {
      var mark = document.querySelector('[data-annotation="' + focus + '"]');
      if (mark) mark.scrollIntoView({ block: 'center' }); else Reader.notFound();
    } else if (anchor && document.getElementById(anchor)) {
      document.getElementById(anchor).scrollIntoView();
    }
  };

  // Marks the index-th match of the query, whatever its case; an index below zero clears it.
  window.readerSearch = function (query, index) {
    Array.prototype.slice.call(document.querySelectorAll('mark.reader-search')).forEach(function (mark) {
      var parent = mark.parentNode;
      while (mark.firstChild) parent.insertBefore(mark.firstChild, mark);
      parent.removeChild(mark);
      parent.normalize();
    });
    if (!query || index < 0) return;
    var text = document.body.textContent.toLowerCase(), needle = query.toLowerCase(), found = [];
    for (var at = text.indexOf(needle); at >= 0; at = text.indexOf(needle, at + needle.length)) found.push(at);
    if (index >= found.length) return;
    var made = wrap(found[index], found[index] + needle.length, function () {
      var mark = document.createElement('mark');
      mark.className = 'reader-search';
      return mark;
    });
    if (made.length) made[0].scrollIntoView({ block: 'center' });
  };
})();
