"""Compares two CSV files for the keyword compareCSVs of csv.Compare.

python3 KATABCXXCOMCSV.py FILE1 FILE2 --status-folder=DIR [--composite-keys=K1,K2] [--header]
    [--header-ordered] --startrow=N --endrow=N [--recursive] [--sorted] [--keys-output=NAME]
Writes <FILE1 name>_vs_<FILE2 name>.txt in the status folder: PASSED or FAILED, then a line a
difference. Exit code 0 when nothing differs, 1 when something does, 2 when a file or an option
can't be used.
"""
import argparse
import os
import sys

import pandas as pd


class Stop(Exception):
    """Ends the comparison at its first difference when it isn't recursive."""


def read(path, header, startrow, endrow):
    frame = pd.read_csv(path, dtype=str, keep_default_na=False, header=0 if header else None)
    frame.columns = [str(name) for name in frame.columns]
    end = endrow if endrow > 0 else len(frame)
    return frame.iloc[max(startrow, 1) - 1:end].reset_index(drop=True)


def compare(args, names, first, second, report, keys):
    def differ(line, key=None):
        report.append(line)
        if key is not None and key not in keys:
            keys.append(key)
        if not args.recursive:
            raise Stop()

    for frame, other, name in ((first, second, names[0]), (second, first, names[1])):
        for column in frame.columns:
            if column not in other.columns:
                differ("column %s: only in %s" % (column, name))
    common = [column for column in first.columns if column in second.columns]
    order = [column for column in second.columns if column in first.columns]
    if args.header_ordered and common != order:
        differ("columns: %s in %s, %s in %s" % (",".join(common), names[0], ",".join(order), names[1]))

    if args.composite_keys:
        rows = [{tuple(row[k] for k in args.composite_keys): row for _, row in frame.iterrows()}
                for frame in (first, second)]
        matched = list(rows[0]) + [key for key in rows[1] if key not in rows[0]]
        for key in matched:
            label = ",".join(key)
            if key not in rows[0] or key not in rows[1]:
                differ("row %s: only in %s" % (label, names[0] if key in rows[0] else names[1]), label)
            else:
                cells(differ, label, common, rows[0][key], rows[1][key], names)
    else:
        if not args.sorted and common:
            first, second = (frame.sort_values(common).reset_index(drop=True) for frame in (first, second))
        for index in range(min(len(first), len(second))):
            label = str(max(args.startrow, 1) + index)
            cells(differ, label, common, first.iloc[index], second.iloc[index], names)
        if len(first) != len(second):
            differ("rows: %d in %s, %d in %s" % (len(first), names[0], len(second), names[1]))


def cells(differ, label, columns, row1, row2, names):
    for column in columns:
        if row1[column] != row2[column]:
            differ("row %s, column %s: '%s' in %s, '%s' in %s"
                   % (label, column, row1[column], names[0], row2[column], names[1]), label)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("file1")
    parser.add_argument("file2")
    parser.add_argument("--status-folder", required=True)
    parser.add_argument("--composite-keys", type=lambda keys: [key.strip() for key in keys.split(",")])
    parser.add_argument("--header", action="store_true")
    parser.add_argument("--header-ordered", action="store_true")
    parser.add_argument("--startrow", type=int, default=0)
    parser.add_argument("--endrow", type=int, default=0)
    parser.add_argument("--recursive", action="store_true")
    parser.add_argument("--sorted", action="store_true")
    parser.add_argument("--keys-output")
    args = parser.parse_args()

    try:
        first, second = (read(path, args.header, args.startrow, args.endrow) for path in (args.file1, args.file2))
        for key in args.composite_keys or []:
            if key not in first.columns or key not in second.columns:
                raise KeyError("key column %s is missing" % key)
    except Exception as error:
        print("%s: %s" % (type(error).__name__, error), file=sys.stderr)
        sys.exit(2)

    names = [os.path.basename(path) for path in (args.file1, args.file2)]
    report, keys = [], []
    try:
        compare(args, names, first, second, report, keys)
    except Stop:
        pass
    os.makedirs(args.status_folder, exist_ok=True)
    stems = [os.path.splitext(name)[0] for name in names]
    with open(os.path.join(args.status_folder, "%s_vs_%s.txt" % tuple(stems)), "w") as out:
        out.write("\n".join(["FAILED" if report else "PASSED"] + report) + "\n")
    if args.keys_output:
        with open(os.path.join(args.status_folder, args.keys_output), "w") as out:
            out.write("".join(key + "\n" for key in keys))
    sys.exit(1 if report else 0)


if __name__ == "__main__":
    main()
