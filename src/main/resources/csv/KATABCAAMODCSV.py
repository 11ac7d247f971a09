"""Edits a CSV file in place, or aggregates one of its columns, for the keywords of csv.Compare.

python3 KATABCAAMODCSV.py [OPERATION] FILE OPTION...
OPERATION, the keyword's name, comes only on Windows; the option present tells the operation.
On an error: one line on stderr, exit code 1, FILE unchanged.
"""
import argparse
import os
import sys

import pandas as pd

AGGREGATES = ["sum", "mean", "min", "max", "count", "median"]


def fail(message):
    print(message, file=sys.stderr)
    sys.exit(1)


def read(path, header=0):
    # Read as text, so that cells no operation touches are written back as they were.
    return pd.read_csv(path, dtype=str, keep_default_na=False, header=header)


def as_numbers(frame):
    # Each column that holds numbers only is turned into numbers; the others stay text.
    work = frame.copy()
    for name in work.columns:
        try:
            work[name] = pd.to_numeric(work[name])
        except (ValueError, TypeError):
            pass
    return work


def check_columns(frame, names):
    missing = [name for name in names if name not in frame.columns]
    if missing:
        fail("Column not found: " + ", ".join(missing))


def add_columns(frame, operations):
    work = as_numbers(frame)
    for entry in operations.split(";"):
        if entry.strip():
            name, _, expression = entry.partition("=")
            work[name.strip()] = work.eval(expression.strip())
            frame[name.strip()] = work[name.strip()]
    return frame


def delete_columns(frame, names):
    names = [name.strip() for name in names.split(",")]
    check_columns(frame, names)
    return frame.drop(columns=names)


def move_column(frame, from_index, to_index):
    columns = list(frame.columns)
    if not (0 <= from_index < len(columns) and 0 <= to_index < len(columns)):
        fail("Index out of range: the file has %d columns" % len(columns))
    columns.insert(to_index, columns.pop(from_index))
    return frame[columns]


def add_headers(frame, names):
    names = [name.strip() for name in names.split(",")]
    if len(names) != len(frame.columns):
        fail("%d names given for %d columns" % (len(names), len(frame.columns)))
    frame.columns = names
    return frame


def rename_columns(frame, pairs):
    renames = {}
    for pair in pairs.split(";"):
        if pair.strip():
            old, _, new = pair.partition(":")
            renames[old.strip()] = new.strip()
    check_columns(frame, renames)
    return frame.rename(columns=renames)


def aggregate(frame, column, function):
    if function not in AGGREGATES:
        fail("Unknown aggregate: " + function)
    if column not in frame.columns:
        if not column.isdigit() or int(column) >= len(frame.columns):
            fail("Column not found: " + column)
        column = frame.columns[int(column)]
    values = frame[column][frame[column] != ""]
    if function != "count":
        values = pd.to_numeric(values)
    result = getattr(values, function)()
    folder = os.path.dirname(os.path.abspath(__file__))
    with open(os.path.join(folder, "out.katABCaamodcsvagg.tmp"), "w") as out:
        out.write(str(result) + "\n")


def main():
    parser = argparse.ArgumentParser()
    parser.error = fail
    parser.add_argument("paths", nargs="+", help="[OPERATION] FILE")
    parser.add_argument("--column_operations")
    parser.add_argument("--columns_to_delete")
    parser.add_argument("--from_index", type=int)
    parser.add_argument("--to_index", type=int)
    parser.add_argument("--column_names")
    parser.add_argument("--rename_map")
    parser.add_argument("--column")
    parser.add_argument("--agg_func")
    args = parser.parse_args()
    path = args.paths[-1]

    try:
        if args.column_names is not None:
            frame = add_headers(read(path, header=None), args.column_names)
        else:
            frame = read(path)
            if args.column_operations is not None:
                frame = add_columns(frame, args.column_operations)
            elif args.columns_to_delete is not None:
                frame = delete_columns(frame, args.columns_to_delete)
            elif args.from_index is not None and args.to_index is not None:
                frame = move_column(frame, args.from_index, args.to_index)
            elif args.rename_map is not None:
                frame = rename_columns(frame, args.rename_map)
            elif args.column is not None and args.agg_func is not None:
                return aggregate(frame, args.column, args.agg_func)
            else:
                fail("No operation given")
    except Exception as error:
        fail("%s: %s" % (type(error).__name__, error))
    frame.to_csv(path, index=False)


if __name__ == "__main__":
    main()
