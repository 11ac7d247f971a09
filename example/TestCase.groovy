/*
 * A test case as the host runs it: calls the keywords on the two CSV files named on the command
 * line. A keyword that fails stops the test case.
 */
import csv.Compare

def compare = new Compare()

println("Rows in " + args[0] + ": " + compare.aggregateColumnInCSV(args[0], "0", "count"))

// Blank status folder: the report goes to Reports/Status under the working folder.
compare.compareCSVs(args[0], args[1], "", "", true, false, 0, 0, true, false, "keys.txt")
println("Files are equal")
