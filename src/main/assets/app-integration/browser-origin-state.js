// Reads and writes the page state a previous port's origin may still hold.
function dshaStateKey(key) {
  return key === 'dsha.reading-position' || key.startsWith('dsh.conversation.')
    || key.startsWith('dsh.sidebar-right.v1.');
}
function dshaCaptureRows() {
  const rows = [];
  for (let i = 0; i < localStorage.length; i++) {
    const key = localStorage.key(i);
    if (dshaStateKey(key)) rows.push({ key, value: localStorage.getItem(key) });
  }
  return rows;
}
// A key already present with another value is a conflict and is left as it is.
function dshaApplyRows(rows) {
  const result = { applied: 0, conflicts: 0, unknown: 0 };
  for (const row of rows) {
    if (!dshaStateKey(row.key)) { result.unknown++; continue; }
    const current = localStorage.getItem(row.key);
    if (current === null) { localStorage.setItem(row.key, row.value); result.applied++; }
    else if (current !== row.value) result.conflicts++;
  }
  return result;
}
