/*
 * Brings the cache directory up to date from an update server. init() reads a list of file names
 * with server modification times and downloads each zip whose server time is newer than the stored
 * local time. It then unzips that zip into the cache directory, deletes it and records the new
 * time. The stored times live in the static map localFilesLastUpdated, which init() reads from
 * last_updated.json at its start and writes back after all downloads. Download and unzip progress
 * is shown through the client's loading text, and a file's time is recorded only after its
 * download, extraction and deletion all succeed.
 */
package com.ralranor.net;

import com.ralranor.client.Client;
import com.ralranor.util.signlink;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUpdater {
	private static final String SERVER_URL = "https://update-server.example/getLastModify.php";
	private static final String LOCAL_DIR = signlink.findcachedir();
	private static final String SAVE_FILE = signlink.findcachedir() + "last_updated.json";
	/**
	 * Shared by all instances and keyed by file name as the server lists it.
	 */
	private static Map<String, Long> localFilesLastUpdated = new HashMap<>();
	private static final Gson gson = new Gson();
	private Client client;
	
	public FileUpdater(Client client) {
		this.client = client;
	}
	
	public void init() {
		
		System.out.println("Starting FileUpdater...");
		loadLastUpdatedTimes();

		try {
			URL url = new URL(SERVER_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			Map<String, Long> serverFilesLastUpdated = new HashMap<>();
			while ((inputLine = in.readLine()) != null) {
				// Each response line is expected as name|time. A line without a pipe makes
				// parts[1] throw, and the outer catch then ends the whole run before any download
				// or save.
				String[] parts = inputLine.split("\\|");
				String fileName = parts[0];
				String serverLastModified = parts[1];
				// Files the server reports as not_found are left out of the map, so this run never
				// downloads them.
				if (!serverLastModified.equals("not_found")) {
					long serverTime = Long.parseLong(serverLastModified);
					serverFilesLastUpdated.put(fileName, serverTime);
				}
			}
			in.close();

			for (Map.Entry<String, Long> entry : serverFilesLastUpdated.entrySet()) {
				String fileName = entry.getKey();
				long serverTime = entry.getValue();
				// Names with no stored time count as 0, so any positive server time triggers a
				// download.
				long localTime = localFilesLastUpdated.getOrDefault(fileName, 0L);

				if (serverTime > localTime) {
					try {
						downloadAndUpdateFile(fileName, serverTime);
					} catch (Exception e) {
						System.err.println("Error downloading/updating file " + fileName + ": " + e.getMessage());
						e.printStackTrace();
					}
				}
			}

			// The times are saved even when some downloads failed, and those files keep their old
			// times.
			saveLastUpdatedTimes();
		} catch (Exception e) {
			System.err.println("Error in main process: " + e.getMessage());
			e.printStackTrace();
		}
		System.out.println("FileUpdater process completed.");
	}
	
	private void update(int percent, String message) {
		// Unzip progress can pass 100 (see unzipFile), so it is capped here before it reaches the
		// loading text.
		if (percent >= 100) {
			percent = 100;
		}
		client.setLoadingText(percent, percent + "% - "+message);
	}

	private void downloadAndUpdateFile(String fileName, long serverTime) {
		try {
			System.out.println("Starting download of " + fileName);
			File target = new File(LOCAL_DIR + fileName);
			// Rejects names whose canonical path lies outside the cache directory. Appending the
			// separator stops a sibling directory whose name only starts with the same text from
			// passing the check.
			if (!target.getCanonicalPath().startsWith(new File(LOCAL_DIR).getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid file name: " + fileName);
			}
			URL url = new URL("https://update-server.example/files/" + fileName);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			int fileSize = conn.getContentLength();

			try (InputStream inputStream = conn.getInputStream();
				FileOutputStream outputStream = new FileOutputStream(LOCAL_DIR + fileName)) {
				byte[] buffer = new byte[4096];
				int bytesRead;
				long totalBytesRead = 0;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;
					// This is the percentage of the Content-Length received so far; for example,
					// 2048 of 8192 bytes gives 25.
					int progress = (int) ((totalBytesRead * 100) / fileSize);
					update(progress, "Downloading " + fileName);
					System.out.println("Downloading " + fileName + ": " + progress + "%");
				}
			}
			System.out.println("Finished downloading " + fileName);

			System.out.println("Starting to unzip " + fileName);
			unzipFile(LOCAL_DIR + fileName, fileName, LOCAL_DIR);
			// The zip is deleted only after extraction succeeds; a failed unzip throws and skips
			// this step.
			Files.delete(Paths.get(LOCAL_DIR + fileName));

			localFilesLastUpdated.put(fileName, serverTime);
			
		} catch (Exception e) {
			System.err.println("Error downloading/updating file " + fileName + ": " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void unzipFile(String zipFilePath, String fileName, String destDir) {
		System.out.println("Unzipping file " + zipFilePath);
		try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(Paths.get(zipFilePath)))) {
			ZipEntry entry;
			// Progress compares uncompressed bytes written against the compressed zip size, so it
			// can exceed 100. For example, 3 MB extracted from a 1 MB zip reads as 300, which
			// update() caps at 100 while the console line prints 300%.
			long totalSize = Files.size(Paths.get(zipFilePath));
			long extractedSize = 0;
			int fileCount = 0;
			while ((entry = zipIn.getNextEntry()) != null) {
				String filePath = destDir + File.separator + entry.getName();
				// skip entries that would land outside the destination directory
				if (!new File(filePath).getCanonicalPath().startsWith(new File(destDir).getCanonicalPath() + File.separator)) {
					zipIn.closeEntry();
					continue;
				}
				// Directory entries are only created. File entries first get any missing parent
				// directories, since a zip need not list a directory before its contents.
				if (!entry.isDirectory()) {
					File parentDir = new File(filePath).getParentFile();
					if (parentDir != null && !parentDir.exists()) {
						parentDir.mkdirs();
					}

					try (FileOutputStream fos = new FileOutputStream(filePath)) {
						byte[] bytesIn = new byte[4096];
						int read;
						while ((read = zipIn.read(bytesIn)) != -1) {
							fos.write(bytesIn, 0, read);
							extractedSize += read;
							int progress = (int)((extractedSize * 100) / totalSize);
							update(progress, "Unzipping " + fileName);
							System.out.println("Unzipping " + zipFilePath + ": " + progress + "%");
						}
					}
				} else {
					Files.createDirectories(Paths.get(filePath));
				}
				zipIn.closeEntry();
				// fileCount includes directory entries but not skipped ones.
				fileCount++;
			}
			System.out.println("Finished unzipping " + zipFilePath + " (" + fileCount + " files)");
		} catch (Exception e) {
			System.err.println("Error unzipping file " + zipFilePath + ": " + e.getMessage());
			e.printStackTrace();
			// The exception is rethrown so downloadAndUpdateFile skips deleting the zip and
			// recording the time.
			throw new RuntimeException(e);
		}
	}

	private void saveLastUpdatedTimes() {
		System.out.println("Saving last updated times...");
		try (Writer writer = new FileWriter(SAVE_FILE)) {
			gson.toJson(localFilesLastUpdated, writer);
		} catch (IOException e) {
			System.err.println("Error saving last updated times: " + e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadLastUpdatedTimes() {
		System.out.println("Loading last updated times...");
		File file = new File(SAVE_FILE);
		if (file.exists()) {
			try (Reader reader = new FileReader(SAVE_FILE)) {
				Type type = new TypeToken<HashMap<String, Long>>(){}.getType();
				Map<String, Long> loaded = gson.fromJson(reader, type);
				// A null result, as for an empty file, keeps the current map.
				if (loaded != null) {
					localFilesLastUpdated = loaded;
				}
			} catch (Exception e) {
				System.err.println("Error loading last updated times: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
				// Without a save file the five known archives are seeded with 0, the same value
				// getOrDefault gives unknown names. Each is therefore still downloaded whenever
				// the server lists it with a positive time.
				localFilesLastUpdated.put("sprites.zip", 0L);
				localFilesLastUpdated.put("data.zip", 0L);
				localFilesLastUpdated.put("main_file_cache.zip", 0L);
				localFilesLastUpdated.put("models.zip", 0L);
				localFilesLastUpdated.put("extras.zip", 0L);
		}
	}
}
