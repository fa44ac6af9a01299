/*
 * Plain holder of three strings describing one output file: its type, its file name and its full
 * name. Every field starts null and nothing is validated.
 */
package net.obsavex.recognizer;

public class ResultFile {
	private String type;
	private String fileName;
	private String fullName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
}
