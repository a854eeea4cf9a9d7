// Script of the settlement window (view businessTripBody): fills the lists from businessTrip/config/load
// and the rows from a saved trip (businessTrip/load), and sends what its buttons ask: settle,
// saveToProcess, generateAndLink, close. A table's header cells (data-col, data-type, data-list)
// describe the inputs of its rows.
(function () {
  var root = document.getElementById('businessTripBody');
  var d = root.dataset, url = d.base + '/businessTrip/';
  var trip = {processId: d.processId, activityId: d.activityId, type: d.type, id: d.id};
  var lists = {yesNo: [['Nie'], ['Tak']]}, actionConf = {}, other = {}, separator = ',';

  function all(selector, from) { return Array.prototype.slice.call((from || root).querySelectorAll(selector)); }
  function post(action, params) {
    return fetch(url + action, {method: 'POST', body: new URLSearchParams(params)}).then(function (r) {
      if (!r.ok) { throw new Error(r.status + ' ' + r.statusText); }
      return r.json();
    });
  }
  function status(message, error) {
    var p = root.querySelector('.bt-status');
    p.textContent = message;
    p.className = 'bt-status' + (error ? ' bt-error' : '');
  }
  function translated(message) {
    var known = all('[data-key]').filter(function (e) { return e.dataset.key === message; })[0];
    return known ? known.textContent : message;
  }
  function answer(json, done) {
    if (json.success) { status(done); } else { status(translated(json.message), true); }
    return json.success;
  }
  function failed(e) { status(e.message, true); }

  // A select of the named list (items: [value, ..., text]), or an input of the given type.
  function fill(select, list, value) {
    select.appendChild(new Option('', ''));
    (list || []).forEach(function (item) { select.appendChild(new Option(item[item.length - 1], item[0])); });
    if (value && all('option', select).every(function (o) { return o.value !== String(value); })) {
      select.appendChild(new Option(value, value));
    }
    select.value = value == null ? '' : value;
  }
  function field(th, value) {
    var e;
    if (th.dataset.list && lists[th.dataset.list]) {
      e = document.createElement('select');
      fill(e, lists[th.dataset.list], value);
    } else {
      e = document.createElement('input');
      e.type = th.dataset.type || 'text';
      e.value = value == null ? '' : value;
    }
    e.name = th.dataset.col;
    return e;
  }
  function value(e) {
    if (e.type === 'number') { return e.value === '' ? null : Number(e.value); }
    return e.type === 'date' && e.value === '' ? null : e.value;
  }
  function addRow(name, row) {
    var table = root.querySelector('[data-rows="' + name + '"]'), tr = table.tBodies[0].insertRow();
    all('th[data-col]', table).forEach(function (th) {
      var td = tr.insertCell();
      td.hidden = th.hidden;
      td.appendChild(field(th, row ? row[th.dataset.col] : null));
    });
    var remove = document.createElement('button');
    remove.type = 'button';
    remove.textContent = 'x';
    remove.onclick = function () { tr.remove(); };
    tr.insertCell().appendChild(remove);
  }
  function rows(name) {
    return all('[data-rows="' + name + '"] tbody tr').map(function (tr) {
      var row = {};
      all('[name]', tr).forEach(function (e) { row[e.name] = value(e); });
      return row;
    }).filter(function (row) {
      return Object.keys(row).some(function (k) { return row[k] !== null && row[k] !== ''; });
    });
  }
  function values(selector) {
    var result = {};
    all(selector + ' [name]').forEach(function (e) { result[e.name] = value(e); });
    return result;
  }

  function settleRequest() {
    var base = values('.bt-base'), advances = rows('advances');
    base.nr_delegacji = trip.id;
    return {type: trip.type, processId: trip.processId, activityId: trip.activityId, calculate: 'TAK',
      baseData: base, transportData: values('.bt-vehicle'), comments: root.querySelector('[name=comments]').value,
      routeData: rows('routeData').map(function (r, i) { r.lp = i + 1; return r; }),
      quantitiesData: rows('quantitiesData'),
      spendingsData: root.querySelector('[data-section=spendings]').hidden ? [] : rows('spendingsData'),
      advanceAmounts: advances.length ? advances.map(function (a) { return [a.amount]; }) : null,
      advanceCurrencies: advances.length ? advances.map(function (a) { return [a.currency]; }) : null,
      activityVariableParams: actionConf.activityVariableParams || {}};
  }
  function showResult(data) {
    all('[data-result]').forEach(function (tr) {
      var v = data[tr.dataset.result];
      tr.cells[1].textContent = v == null || v === 'null' ? '' : /^-?\d+\.\d+$/.test(v) ? v.replace('.', separator) : v;
    });
  }

  function load(conf) {
    var json = conf.jsonConf;
    actionConf = conf.actionConf || {};
    separator = conf.decimalseparator || separator;
    lists.countries = json.zagranica.kraje;
    lists.transports = json.srodek_transportu;
    lists.vehicles = json.kilometrowka;
    lists.currencies = json.wydatki_waluty;
    ['spendingNames', 'spendingTypes', 'paymentMethods', 'documentTypes'].forEach(function (name) { lists[name] = actionConf[name]; });
    (actionConf.fieldsToHide || []).forEach(function (name) {
      all('[data-field="' + name + '"]').forEach(function (e) { e.hidden = true; });
    });
    other = actionConf.otherParams || {};
    root.querySelector('[data-section=spendings]').hidden = !other.isSpendingTableVisible;
    root.classList.toggle('bt-centered', !!other.isGridValuesCentered);
    all('select[data-list]').forEach(function (s) { fill(s, lists[s.dataset.list], s.dataset.value); });
    return post('load', trip);
  }
  function show(saved) {
    var t = saved.data, amounts = actionConf.advanceAmounts, currencies = actionConf.advanceCurrencies || [];
    if (t) {
      t.trasa.forEach(function (r) { addRow('routeData', r); });
      t.ilosci.forEach(function (q) { addRow('quantitiesData', q); });
      t.wydatki.forEach(function (w) { w.wydatek_id = w.id; addRow('spendingsData', w); });
      all('.bt-vehicle [name]').forEach(function (e) { if (t[e.name] != null) { e.value = t[e.name]; } });
      root.querySelector('[name=comments]').value = t.uwagi || '';
    } else {
      addRow('routeData');
      addRow('quantitiesData');
    }
    if (amounts) {
      amounts.forEach(function (a, i) { addRow('advances', {amount: a[0], currency: (currencies[i] || [])[0]}); });
    } else if (t) {
      t.advances.forEach(function (a) { addRow('advances', a); });
    }
    if (!saved.success) { status(translated(saved.message), true); }
    if (other.isReadOnlyMode) {
      all('input, select, textarea').forEach(function (e) { e.disabled = true; });
      all('button').forEach(function (b) { b.hidden = b.dataset.do !== 'close'; });
    }
  }

  all('[data-add]').forEach(function (b) { b.onclick = function () { addRow(b.dataset.add); }; });
  root.querySelector('[data-do=settle]').onclick = function () {
    fetch(url + 'settle', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(settleRequest())})
      .then(function (r) { return r.json(); })
      .then(function (json) {
        if (!answer(json, d.msgSettled)) { return; }
        showResult(json.data);
        if (other.isWarningIfDatesNotSynchronized && json.data.daty_zgodne_z_wnioskiem === 'false') { status(d.msgSettled + ' ' + d.msgDates, true); }
      })
      .catch(failed);
  };
  root.querySelector('[data-do=saveToProcess]').onclick = function () {
    post('saveToProcess', trip).then(function (json) { answer(json, d.msgSaved); }).catch(failed);
  };
  root.querySelector('[data-do=generateAndLink]').onclick = function () {
    post('generateAndLink', trip).then(function (json) { answer(json, d.msgGenerated); }).catch(failed);
  };
  root.querySelector('[data-do=close]').onclick = function () {
    fetch(url + 'close', {method: 'POST'}).then(function () {
      if (window.HostForm) { HostForm.closeWindow(); } else { root.remove(); }
    }).catch(failed);
  };
  post('config/load', {delegationId: trip.id}).then(load).then(show).catch(failed);
})();
