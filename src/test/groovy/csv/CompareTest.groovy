/*
 * Runs each Compare keyword against small CSV files written into one shared temporary folder. The
 * file contents after the call, or the returned value, are checked against exact text. A failed
 * step is caught as the AssertionError from KeywordUtil.markFailedAndStop, and its message is
 * returned for checking. Comparison tests read their reports from a fixed status folder.
 */
package csv

import static org.junit.jupiter.api.Assertions.*

import java.nio.file.Path
import java.time.Duration

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import org.junit.jupiter.api.io.TempDir

/**
 * Calls the keywords as a test case does; user.home points at a fresh folder, so the scripts are
 * extracted anew, and a failed step shows as the AssertionError that the host stand-in throws.
 */
class CompareTest {

	/**
	 * Static and shared by every test, so each test writes files with its own names to avoid
	 * clashing with another test.
	 */
	@TempDir
	static Path dir

	def compare = new Compare()

	@BeforeAll
	static void freshHome() {

		// Runs once, before any test instance and its Compare are created.
		System.setProperty("user.home", dir.resolve("home").toString())
	}

	/**
	 * Overwrites any earlier file of that name and returns its path, as the keywords take a path
	 * string.
	 */
	String csv(String name, String text) {

		def file = dir.resolve(name).toFile()
		file.text = text
		return file.path
	}

	/**
	 * assertThrows fails the test if the call returns without throwing.
	 */
	String stops(Closure call) {

		return assertThrows(AssertionError, call).message
	}

	/**
	 * Fixes the status folder to dir/status and the keys file to keys.txt, and leaves the
	 * remaining flags as shown.
	 */
	void compareCSVs(String file1, String file2, String keys, boolean ordered = false, long startRow = 0, long endRow = 0) {

		compare.compareCSVs(file1, file2, dir.resolve("status").toString(), keys, true, ordered, startRow, endRow,
				true, false, "keys.txt")
	}

	String report(String name) {

		return dir.resolve("status").resolve(name).toFile().text
	}

	@Test
	void startProcessPassesOnZeroAndStopsOnOtherCodes() {

		compare.startProcess("exit 0")
		// Only checks that the exit code appears somewhere in the message.
		assertTrue(stops { compare.startProcess("exit 3") }.contains("3"))
		// more output than a pipe holds
		assertTimeoutPreemptively(Duration.ofSeconds(30), { compare.startProcess("seq 100000") } as Executable)
	}

	@Test
	void missingOrEmptyFileStopsTheStep() {

		assertEquals("File is not present in the path specified", stops { compare.renameColumnHeaders(dir.resolve("none.csv").toString(), [a: "b"]) })
		assertEquals("File is not present in the path specified", stops { compare.aggregateColumnInCSV(csv("empty.csv", ""), "0", "sum") })
	}

	@Test
	void addColumnsToCSV() {

		def file = csv("add.csv", "name,price,qty\napple,2.5,4\npear,3,2\n")
		compare.addColumnsToCSV(file, [total: "price*qty", half: "total/2"])
		// Entries are applied in map order, so half can use total: for apple, 2.5*4 gives 10.0 and
		// 10.0/2 gives 5.0.
		assertEquals("name,price,qty,total,half\napple,2.5,4,10.0,5.0\npear,3,2,6.0,3.0\n", new File(file).text)
	}

	@Test
	void deleteColumnsFromCSV() {

		def file = csv("delete.csv", "a,b,c\n1,2,3\n")
		compare.deleteColumnsFromCSV(file, ["a", "c"])
		assertEquals("b\n2\n", new File(file).text)
	}

	@Test
	void deleteColumnsFromCSVStopsOnAMissingColumnAndLeavesTheFile() {

		def file = csv("missing.csv", "a,b\n1,2\n")
		assertTrue(stops { compare.deleteColumnsFromCSV(file, ["z"]) }.contains("exit code 1"))
		// A failed edit must leave the original contents in place.
		assertEquals("a,b\n1,2\n", new File(file).text)
	}

	@Test
	void moveColumnInCSV() {

		def file = csv("move.csv", "a,b,c\n1,2,3\n")
		compare.moveColumnInCSV(file, 2, 0)
		// Moving index 2 to index 0 shifts a and b one place right.
		assertEquals("c,a,b\n3,1,2\n", new File(file).text)
	}

	@Test
	void addColumnHeaders() {

		def file = csv("headers.csv", "1,apple\n2,pear\n")
		compare.addColumnHeaders(file, ["id", "name"])
		assertEquals("id,name\n1,apple\n2,pear\n", new File(file).text)
	}

	@Test
	void renameColumnHeaders() {

		def file = csv("rename.csv", "a,b\n1,2\n")
		compare.renameColumnHeaders(file, [a: " x "])
		// The new name " x " is written trimmed.
		assertEquals("x,b\n1,2\n", new File(file).text)
	}

	@Test
	void aggregateColumnInCSVByNameOrPosition() {

		def file = csv("aggregate.csv", "name,price\napple,2.5\npear,3\n")
		assertEquals("5.5", compare.aggregateColumnInCSV(file, "price", "sum"))
		// Position "0" with count gives 2, the data rows, so the header is not counted.
		assertEquals("2", compare.aggregateColumnInCSV(file, "0", "count"))
	}

	@Test
	void editKeywordOnWindowsPassesTheOperationName() {

		def file = csv("windows.csv", "a,b\n1,2\n")
		def os = System.getProperty("os.name")
		System.setProperty("os.name", "Windows 10")
		try {
			compare.deleteColumnsFromCSV(file, ["b"])
		} finally {
			// Restored even if the keyword stops, so later tests see the real OS name.
			System.setProperty("os.name", os)
		}
		assertEquals("a\n1\n", new File(file).text)
	}

	@Test
	void compareCSVsMatchesRowsByCompositeKeys() {

		compareCSVs(csv("keyed1.csv", "id,name\n1,a\n2,b\n"), csv("keyed2.csv", "id,name\n2,b\n1,a\n"), "id")
		// Rows in a different order still pass because they are matched by id, and the report is
		// named firstbase_vs_secondbase.txt.
		assertEquals("PASSED\n", report("keyed1_vs_keyed2.txt"))
	}

	@Test
	void compareCSVsStopsOnAChangedCellAndReportsIt() {

		def file1 = csv("changed1.csv", "id,price\n1,2\n7,3\n")
		def file2 = csv("changed2.csv", "id,price\n1,2\n7,4\n")
		stops { compareCSVs(file1, file2, "id") }
		assertEquals("FAILED\nrow 7, column price: '3' in changed1.csv, '4' in changed2.csv\n", report("changed1_vs_changed2.txt"))
		// keys.txt lists the key of each mismatched row.
		assertEquals("7\n", report("keys.txt"))
	}

	@Test
	void compareCSVsCountsColumnOrderOnlyWhenHeaderOrdered() {

		def file1 = csv("order1.csv", "a,b\n1,2\n")
		def file2 = csv("order2.csv", "b,a\n2,1\n")
		compareCSVs(file1, file2, "")
		stops { compareCSVs(file1, file2, "", true) }
	}

	@Test
	void compareCSVsComparesOnlyTheRowRange() {

		def file1 = csv("range1.csv", "a\n1\n2\n3\n")
		def file2 = csv("range2.csv", "a\n1\n2\n9\n")
		compareCSVs(file1, file2, "", false, 1, 2)
		// Rows 1 and 2 hold 1 and 2 in both files. An end of 0 still reaches the third row, where
		// 3 and 9 differ.
		stops { compareCSVs(file1, file2, "", false, 2, 0) }
	}

	@Test
	void compareCSVsPutsTheReportUnderTheProjectWhenNoStatusFolderIsGiven() {

		def file = csv("same.csv", "a\n1\n")
		def project = System.getProperty("user.dir")
		System.setProperty("user.dir", dir.toString())
		try {
			// A blank status folder sends the report under user.dir, which is pointed at the
			// temporary folder here.
			compare.compareCSVs(file, file, "", "", true, false, 0, 0, false, false, "")
		} finally {
			System.setProperty("user.dir", project)
		}
		assertEquals("PASSED\n", dir.resolve("Reports/Status/same_vs_same.txt").toFile().text)
	}
}
