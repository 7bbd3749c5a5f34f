// Fills the office board's tables from the JSON API: one row an hour, newest first.
function show(tableId, rows, first, second) {
    var body = document.querySelector('#' + tableId + ' tbody');
    body.innerHTML = '';
    rows.forEach(function (row) {
        var tr = document.createElement('tr');
        [new Date(row.period).toLocaleString(), row[first], row[second]].forEach(function (value) {
            var td = document.createElement('td');
            td.textContent = value === null ? '' : value;
            tr.appendChild(td);
        });
        body.appendChild(tr);
    });
}

function load(path, tableId, first, second) {
    fetch(path)
        .then(function (response) { return response.json(); })
        .then(function (rows) { show(tableId, rows, first, second); });
}

load('/api/usage', 'usage', 'predictedUsage', 'measuredUsage');
load('/api/weather', 'weather', 'predictedTemp', 'measuredTemp');
