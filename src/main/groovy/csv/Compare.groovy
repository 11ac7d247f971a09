/*
 * Exposes Katalon keywords that edit, aggregate and compare CSV files by handing the work to
 * Python scripts stored as class resources. Each keyword first checks its input file. It then
 * copies the needed script into a per-user temp folder through extractFileFromJar, builds an
 * argument list whose interpreter name and layout depend on the operating system, and passes that
 * list to runScript. Before launching, runScript makes sure the polars and pandas modules can be
 * imported, installing them with pip when they cannot. It then passes or stops the test by the
 * script's exit code. The class has no fields; the temp folder is the only shared state, holding
 * cached scripts and the aggregate result file.
 */
package csv

import com.kms.katalon.core.annotation.Keyword
import com.kms.katalon.core.configuration.RunConfiguration
import com.kms.katalon.core.util.KeywordUtil

public class Compare {

	/**
	 * Returns the path of a local copy of the named script, adding the ".py" suffix itself, or ""
	 * when copying failed.
	 */
	def String extractFileFromJar(String fileName) {

		def path = ""
		// The OS check picks the temp folder; aggregateColumnInCSV rebuilds the same folder to
		// find the result file, so the two must stay in step.
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {
			path = System.getProperty("user.home") + "\\AppData\\Local\\Temp\\"
		} else {

			path = System.getProperty("user.home") + "/.tmp/local/temp/"
		}

		// A non-empty copy left by an earlier call is reused as is, so later calls skip the
		// resource read and write.
		if(isFilePresent(path+fileName+".py"))  {

			return path+fileName+".py"
		}

		try {
			// A relative name resolves against this class's package, so the script must sit in the
			// csv package next to this class; a missing resource stops the test.
			URL url = getClass().getResource(fileName + ".py")
			if (url ==null) {
				KeywordUtil.markFailedAndStop("Critical issue please contact support")
				return ""
			}
			// mkdirs creates any missing parent folders and does nothing when the folder already
			// exists.
			new File(path).mkdirs()
			FileOutputStream output = new FileOutputStream(path+fileName + ".py")
			InputStream input = url.openStream()
			// The script is copied in 4096-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[4096]
			int bytesRead = input.read(buffer)
			while (bytesRead != -1) {

				output.write(buffer, 0, bytesRead)
				bytesRead = input.read(buffer)
			}
			output.close()
			input.close()
		} catch (Exception e) {
			// Clearing path is how the failure reaches the check below, which then returns ""
			// instead of a script path.
			path = ""
			e.printStackTrace()
			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")
		}

		if (path.equals("")) {

			return ""
		}
		return path + fileName + ".py"
	}

	/**
	 * Also needs a non-zero size, so a zero-length cached script gets extracted again and an empty
	 * CSV input is treated as missing.
	 */
	def isFilePresent(String filePath) {

		def file = new File(filePath)
		return file.exists() && file.isFile() && (file.size() != 0)
	}

	def startProcess(String command) {

		// Passes the whole command as one string to the Windows command interpreter, then runs it
		// through runScript.
		return runScript(["cmd", "/c", command])
	}

	private def runScript(List<String> command) {

		// The dependency check runs before every script launch, so each keyword call may start
		// extra Python processes and possibly pip.
		checkAndInstallPacks()
		
		def processBuilder = new ProcessBuilder(command)
		// PYTHONUNBUFFERED makes the Python child write its output without buffering.
		processBuilder.environment().put("PYTHONUNBUFFERED", "1")
		
		try {
			def process = processBuilder.start()			
			process.waitForProcessOutput()
			// Exit code 0 passes the step; any other code stops the test and puts the code in the
			// message.
			if (process.exitValue() == 0) {
				return KeywordUtil.markPassed("Csv method executed successfully.")
			} else {
				return KeywordUtil.markFailedAndStop("Csv method failed with exit code ${process.exitValue()}")
			}
		} catch (IOException e) {
			return  KeywordUtil.markFailedAndStop("Error on csv method: ${e.message}")
		}
	}

	@Keyword
	void addColumnsToCSV(String filePath, Map columnAndOperations) {

		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("File is not present in the path specified")
			return
		}

		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			// On Windows the operation name follows the script path as its own argument; on other
			// systems only the script path is passed before the file.
			command = ["python", scriptPath, "addColumnsToCSV"]
		} else {

			command = ["python3", scriptPath]
		}
		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		if (columnAndOperations != null) {

			def operations = ""
			def optSize = columnAndOperations.size()

			// Entries are joined as key=value, each ending in ";", with a space between entries:
			// [a:"x+1", b:"y"] gives "a=x+1; " at index 0 and then "a=x+1; b=y;" at the last
			// index.
			columnAndOperations.eachWithIndex { k, v, i ->
				if (optSize - 1 == i) {
					operations = operations + k + "=" + v + ";"
				} else {

					operations = operations + k + "=" + v + "; "
				}
			}

			command << ("--column_operations=" + operations)
		}else {

			KeywordUtil.markFailedAndStop("One of the column operations is null or invalid")
		}

		runScript(command)
	}

	@Keyword
	void deleteColumnsFromCSV(String filePath, List columnsToDelete) {

		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("Either File1 or File2 is not present in the path specified")
			return
		}

		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			command = ["python", scriptPath, "deleteColumnsFromCSV"]
		} else {

			command = ["python3", scriptPath]
		}
		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		if (columnsToDelete != null) {

			def delstr = ""
			def delSize = columnsToDelete.size()

			// Names are joined with ", " and nothing follows the last one: ["A","B","C"] gives "A,
			// B, C".
			columnsToDelete.eachWithIndex { v, i ->

				if (delSize - 1 == i) {

					delstr = delstr + v
				} else {

					delstr = delstr + v +", "
				}
			}

			command << ("--columns_to_delete=" + delstr)
		}else {

			KeywordUtil.markFailedAndStop("Columns to delete is null or is invalid")
		}

		println(command.join(" "))
		runScript(command)

	}

	@Keyword
	void moveColumnInCSV(String filePath, int fromIndex, int toIndex) {

		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("Either File1 or File2 is not present in the path specified")
			return
		}

		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			command = ["python", scriptPath, "moveColumnInCSV"]
		} else {

			command = ["python3", scriptPath]
		}
		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		if (!(fromIndex == null && toIndex == null) && fromIndex != toIndex) {

			// Both indexes are passed as separate option/value pairs, turned into strings with
			// String.valueOf.
			command.addAll(["--from_index", String.valueOf(fromIndex), "--to_index", String.valueOf(toIndex)])
			runScript(command)
		}else if (fromIndex == toIndex) {
			
			KeywordUtil.markPassed("Same index movement, operation not performed")
		}else {

			KeywordUtil.markFailedAndStop("Either from index or to index is not specified or invalid")
		}
	}

	@Keyword
	void addColumnHeaders(String filePath, List columnHeaders) {

		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("Either File1 or File2 is not present in the path specified")
			return
		}

		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			command = ["python", scriptPath, "addColumnHeaders"]
		} else {

			command = ["python3", scriptPath]
		}

		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		if (columnHeaders != null) {

			def head = ""
			def listSize = columnHeaders.size()

			// Headers are joined with a bare comma, unlike the ", " used for deletions:
			// ["id","name"] gives "id,name".
			columnHeaders.eachWithIndex { v, i ->

				if (listSize - 1 == i) {

					head = head + v
				} else {

					head = head + v +","
				}
			}

			command << ("--column_names=" + head)
		}else {

			KeywordUtil.markFailedAndStop("Columns headers is null or is invalid")
		}

		runScript(command)
	}

	@Keyword
	void renameColumnHeaders(String filePath, Map renameColumns) {
		
		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("File is not present in the path specified")
			return
		}
		
		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			command = ["python", scriptPath, "renameColumnHeaders"]
		} else {

			command = ["python3", scriptPath]
		}

		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		if (renameColumns != null) {
			
			def rename = ""
			def mapSize = renameColumns.size()
			// Each pair becomes old:new with the new name trimmed, joined by "; ": [a:" x ",
			// b:"y"] gives "a:x; b:y". The values must be strings for trim to work.
			renameColumns.eachWithIndex { k, v, i -> 
								
				if (mapSize - 1 == i) {
					
					rename = rename + k + ":" + v.trim()
				}else {
					
					rename = rename + k + ":" + v.trim() + "; "
				}
				
			}
			
			command << ("--rename_map=" + rename)
		}else {

			KeywordUtil.markFailedAndStop("Rename columns is null or invalid")
		}

		runScript(command)
	}
	
	@Keyword
	def String aggregateColumnInCSV(String filePath,String columnIndexOrName, String aggregationType) {

		if (!isFilePresent(filePath)) {

			KeywordUtil.markFailedAndStop("File is not present in the path specified")
			return null
		}

		def String scriptPath = extractFileFromJar("KATABCAAMODCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")

		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			command = ["python", scriptPath, "aggregateColumnInCSV"]
		} else {

			command = ["python3", scriptPath]
		}

		if (!filePath.equals("") || filePath != null) {

			command << filePath

		}else {

			KeywordUtil.markFailedAndStop("File path should not be blank or null")
		}

		// This fails only when both the column and the aggregation type are blank; if just one is
		// given, both are still passed on.
		if (!((columnIndexOrName == null || columnIndexOrName =="") && (aggregationType == null || aggregationType ==""))) {
			
			command.addAll(["--column", String.valueOf(columnIndexOrName), "--agg_func", String.valueOf(aggregationType)])
		}else {
			
			KeywordUtil.markFailedAndStop("Rename columns is null or invalid")
		}
		
		runScript(command)
		
		// The script writes the aggregate result to a temp file
		def tempFolder = ""
		// The script leaves its result in the same temp folder that extractFileFromJar uses, so
		// the folder is rebuilt here the same way.
		if (os.contains("win")) {
			
			tempFolder = System.getProperty("user.home")+"\\AppData\\Local\\Temp\\"
		}else {
			
			tempFolder = System.getProperty("user.home")+"/.tmp/local/temp/"
		}
		
		def resultPath = tempFolder+"out.katABCaamodcsvagg.tmp"
		if (isFilePresent(resultPath)) {
			
			// isFilePresent has already ensured a non-zero size, so readLines yields at least one
			// line and first() has a value to return.
			return new File(resultPath).readLines().first().trim()
		}else {
			KeywordUtil.markFailedAndStop("Aggregate couldn't be calculated")
		}		
	}


	/**
	 * Compare two CSV files by running an external script.
	 *
	 * @param file1Path The file path of the first CSV file to be compared.
	 * @param file2Path The file path of the second CSV file to be compared.
	 * @param statusFolderPath The folder path passed to the script as status folder; defaults to Reports/Status in the project directory.
	 * @param compositeKeys Column names to use as composite keys for comparison.
	 * @param hasHeader Indicate whether the CSV files have headers (true/false).
	 * @param headerOrdered Indicate whether the headers are expected to be in the same order in both files (true/false).
	 * @param startRow The starting row index for comparison.
	 * @param endRow The ending row index for comparison.
	 * @param recursive Indicate whether to perform a recursive comparison (true/false).
	 * @param sorted Indicate whether the data in the CSV files is sorted (true/false).
	 * @param printKeys Keys passed to the script as keys output.
	 */
	@Keyword
	void compareCSVs(String file1Path, String file2Path, String statusFolderPath, 
		String compositeKeys, boolean hasHeader, boolean headerOrdered, long startRow, long endRow, 
		boolean recursive, boolean sorted, String printKeys) {

		if (!(isFilePresent(file1Path) && isFilePresent(file2Path))) {

			KeywordUtil.markFailedAndStop("Either File1 or File2 is not present in the path specified")
			return
		}

		def String scriptPath = extractFileFromJar("KATABCXXCOMCSV")

		if (scriptPath.equals("") || scriptPath == null) {

			KeywordUtil.markFailedAndStop("User probably doesn't have required privilege on the machine")
		}

		if (statusFolderPath.equals("") || statusFolderPath == null) {

			// A blank status folder defaults to Reports/Status under the Katalon project
			// directory.
			statusFolderPath = RunConfiguration.getProjectDir() +"/Reports/Status"
		}

		List<String> command = []
		def os = System.getProperty("os.name").toLowerCase()
		if (os.contains("win")) {

			// Unlike the edit keywords, the compare script gets no operation name on either
			// system.
			command = ["python", scriptPath]
		} else {

			command = ["python3", scriptPath]
		}

		if (!file1Path.equals("") || file1Path != null) {

			command << file1Path

		}else {

			KeywordUtil.markFailedAndStop("File1Path should not be blank or null")
		}

		if (!file2Path.equals("") || file2Path != null) {

			command << file2Path

		}else {

			KeywordUtil.markFailedAndStop("File2Path should not be blank or null")
		}

		if (!statusFolderPath.equals("") || statusFolderPath != null) {

			command << ("--status-folder=" + statusFolderPath)
		}

		// The optional string options are added only when they are non-empty.
		if (!compositeKeys.equals("") && compositeKeys != null) {

			command << ("--composite-keys=" + compositeKeys)
		}

		if (hasHeader) {

			command << "--header"
		}

		if (headerOrdered) {

			command << "--header-ordered"
		}

		// The start and end rows are always passed, whatever their values.
		command << ("--startrow=" + startRow)
		command << ("--endrow=" + endRow)

		if (recursive) {

			command << "--recursive"
		}

		if (sorted) {

			command << "--sorted"
		}

		if (!printKeys.equals("") && printKeys != null) {

			command << ("--keys-output=" + printKeys)
		}

		runScript(command)
	}

	/**
	 * IO and interruption errors are printed and swallowed, so runScript still goes on to launch
	 * the script if the check or an install fails.
	 */
	def checkAndInstallPacks() {
		try {
			if (!isPolarsInstalled()) {
				println("Configuring...")
				installPolars()
				println("Configuration 1 completed.")
			}

			if (!isPandasInstalled()) {
				println("Configuring...")
				installPandas()
				println("Configuration 2 completed.")
			}

			println("Configuration completed.")
		} catch (IOException e) {

			e.printStackTrace()
		} catch (InterruptedException e1) {

			e1.printStackTrace()
		}
	}

	def isPolarsInstalled() throws IOException, InterruptedException {

		def os = System.getProperty("os.name").toLowerCase()
		def py = ""
		if (os.contains("win")) {
			py = "python"
		}else {
			py = "python3"
		}
		// Trying to import polars in a one-line Python run serves as the check; exit code 0 means
		// the module is importable.
		ProcessBuilder checkBuilder = new ProcessBuilder(py, "-c", "import polars")
		Process process = checkBuilder.start()
		int exitCode = process.waitFor()
		return exitCode == 0
	}

	def isPandasInstalled() throws IOException, InterruptedException {

		def os = System.getProperty("os.name").toLowerCase()
		def py = ""
		if (os.contains("win")) {
			py = "python"
		}else {
			py = "python3"
		}
		// Same check as isPolarsInstalled, but for pandas.
		ProcessBuilder checkBuilder = new ProcessBuilder(py, "-c", "import pandas")
		Process process = checkBuilder.start()
		int exitCode = process.waitFor()
		return exitCode == 0
	}

	def installPolars() throws IOException, InterruptedException {

		// pip runs with the "all" extras for polars; the merged stderr makes pip's errors appear
		// in the printed output.
		ProcessBuilder installBuilder = new ProcessBuilder("pip", "install", "polars[all]")
		installBuilder.redirectErrorStream(true)
		Process process = installBuilder.start()

		// Read the output of the process
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))
		String line
		// All output is read before waitFor, so the child never stalls on a full output pipe while
		// this thread waits for it.
		while ((line = reader.readLine()) != null) {
			println(line)
		}

		// The exit code is only printed as success or failure; the caller does not see it and no
		// exception is raised.
		int exitCode = process.waitFor()

		// Verify installation
		if (exitCode == 0) {
			return println("Pack1 successfully installed.")
		} else {
			return println("Failed to install Pack1.")
		}
	}

	def installPandas() throws IOException, InterruptedException {

		// Works like installPolars: output is merged and drained before waiting, and the exit code
		// is only reported.
		ProcessBuilder installBuilder = new ProcessBuilder("pip", "install", "pandas")
		installBuilder.redirectErrorStream(true)
		Process process = installBuilder.start()

		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))
		String line
		while ((line = reader.readLine()) != null) {
			System.out.println(line)
		}

		int exitCode = process.waitFor()

		if (exitCode == 0) {
			return println("Pack2 successfully installed.")
		} else {
			return println("Failed to install Pack2.")
		}
	}
}
