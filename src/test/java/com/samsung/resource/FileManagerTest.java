/*
 * Exercises the attachment endpoints end to end against a full Spring context, an in-memory H2
 * database and a temporary upload folder. Requests go through MockMvc, while the injected service,
 * JdbcTemplate and ObjectMapper let tests call the service directly, inspect the attach_file and
 * sys_use_log tables and parse responses. The database and folder are shared by every test, so
 * rows and files left by one remain visible to the others.
 */
package com.samsung.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.core.entity.PagingResult;
import com.samsung.resource.entity.AttachFile;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * DB_CLOSE_DELAY=-1 keeps the named in-memory database open after its last connection closes, so
 * data survives for the life of the JVM.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:filemanager;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
class FileManagerTest {
	private static final String API = "/resource/attachments";

	/**
	 * The folder is static so it exists before the context starts and the static property method
	 * can read it.
	 */
	@TempDir
	static Path uploadDir;

	@DynamicPropertySource
	static void uploadPath(DynamicPropertyRegistry registry) {
		// The supplier is evaluated when the context resolves common.upload-path, so stored files
		// land under the temporary folder.
		registry.add("common.upload-path", () -> uploadDir.toString());
	}

	@Autowired
	private MockMvc mockMvc;

	@Autowired
	private FileManagerService fileManagerService;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Builds a text/plain upload part under the given form field and file name, holding the UTF-8
	 * bytes of the content.
	 */
	private static MockMultipartFile file(String param, String name, String content) {
		return new MockMultipartFile(param, name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * queryForObject throws unless exactly one row matches, so every test must log a description
	 * no other test uses.
	 */
	private String loggedUser(String description) {
		return jdbcTemplate.queryForObject("SELECT user_id FROM sys_use_log WHERE description = ?", String.class, description);
	}

	@Test
	void uploadedFileDownloadsWithItsNameAndTheDownloadIsLogged() throws Exception {
		String json = mockMvc.perform(multipart(API + "/file-upload").file(file("file", "보고서.txt", "hello"))
				.param("downloadType", "notice"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		AttachFile uploaded = objectMapper.readValue(json, AttachFile.class);
		// The stored id comes back in fileExtensionName and sets the on-disk path: its first two
		// characters name a subfolder and the rest names the file, so an id starting 3fa9 is
		// stored under 3f as a9….
		String storedId = uploaded.getFileExtensionName();
		assertTrue(uploadDir.resolve(storedId.substring(0, 2)).resolve(storedId.substring(2)).toFile().isFile());

		// The principal bob should become the logged user, and the Korean name is sent back
		// percent-encoded as UTF-8 in Content-Disposition.
		mockMvc.perform(get(API + "/file-download/{fileId}", uploaded.getFileId()).param("downloadType", "notice")
				.principal(() -> "bob"))
				.andExpect(status().isOk())
				.andExpect(content().contentType(MediaType.TEXT_PLAIN))
				.andExpect(content().string("hello"))
				.andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION,
						"attachment; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C.txt\""));
		// The log row's description is the original file name, not the stored id.
		assertEquals("bob", loggedUser("보고서.txt"));
	}

	@Test
	void multipleUploadsDownloadAsOneZip() throws Exception {
		// a.txt is uploaded twice with different contents, to force a name clash inside the
		// archive.
		String json = mockMvc.perform(multipart(API + "/multifile-upload").file(file("files", "a.txt", "A"))
				.file(file("files", "b.txt", "B")).file(file("files", "a.txt", "A2")).param("downloadType", "board"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		List<AttachFile> uploaded = objectMapper.readValue(json, new TypeReference<List<AttachFile>>() {});

		// The archive takes zipFileName plus .zip, and the header keeps a trailing semicolon.
		byte[] zip = mockMvc.perform(get(API + "/multifile-download")
				.param("fileIds", uploaded.get(0).getFileId(), uploaded.get(1).getFileId(), uploaded.get(2).getFileId())
				.param("downloadType", "board").param("zipFileName", "pack"))
				.andExpect(status().isOk())
				.andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"pack.zip\";"))
				.andReturn().getResponse().getContentAsByteArray();
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = zis.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// The second a.txt becomes a (1).txt, with the counter placed before the extension, so no
		// entry overwrites another.
		assertEquals(Map.of("a.txt", "A", "b.txt", "B", "a (1).txt", "A2"), entries);
		// With no principal the log records anonymous, and the description is the archive name.
		assertEquals("anonymous", loggedUser("pack"));
	}

	@Test
	void relinkedFilesListInOrderAndUnlinkedOnesArePurged() throws Exception {
		List<AttachFile> saved = fileManagerService.save("board", "post-1",
				List.of(file("f", "a", "a"), file("f", "b", "b"), file("f", "c", "c"), file("f", "d", "d")));
		AttachFile a = saved.get(0), b = saved.get(1);
		// Swapping the order indexes and relinking only b and a leaves c and d out of post-1; the
		// listing follows orderIdx, so b comes first.
		b.setOrderIdx(0);
		a.setOrderIdx(1);
		fileManagerService.updateFileRefId("post-1", List.of(b, a), "board");
		assertEquals(List.of(b.getFileId(), a.getFileId()),
				fileManagerService.getAttachFileList("post-1", "board").stream().map(AttachFile::getFileId).toList());

		String today = LocalDate.now().toString();
		// With pageUnit 1, page 2 holds one of the two matching records while totalCount still
		// reports 2.
		mockMvc.perform(get(API + "/file-mgmt").param("startDate", today).param("endDate", today)
				.param("pageIndex", "2").param("pageUnit", "1"))
				.andExpect(jsonPath("$.totalCount").value(2))
				.andExpect(jsonPath("$.list.length()").value(1));
		String json = mockMvc.perform(get(API + "/file-mgmt").param("startDate", today).param("endDate", today))
				.andReturn().getResponse().getContentAsString();
		List<AttachFile> unlinked = objectMapper.readValue(json, new TypeReference<PagingResult<AttachFile>>() {}).getList();
		assertEquals(2, unlinked.size());
		assertTrue(unlinked.stream().allMatch(AttachFile::isFileExists));

		// The listed records go back as the JSON body, and the delete removes both the stored
		// files and their attach_file rows.
		mockMvc.perform(delete(API + "/file-mgmt").contentType(MediaType.APPLICATION_JSON)
				.content(objectMapper.writeValueAsString(unlinked)))
				.andExpect(status().isOk());
		for (AttachFile file : unlinked) {
			assertFalse(fileManagerService.getResource(file.getFileExtensionName(), file.getFilePathName()).exists());
			assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM attach_file WHERE file_id = ?",
					Integer.class, file.getFileId()));
		}

		// store returns a bare stored id, which the one-argument getResource reads back.
		String storedId = fileManagerService.store(file("f", "raw", "raw"));
		assertEquals("raw", fileManagerService.getResource(storedId).getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	void apiDocsDescribeTheEndpoints() throws Exception {
		mockMvc.perform(get("/v3/api-docs"))
				.andExpect(jsonPath("$.paths['" + API + "/file-mgmt'].delete").exists())
				.andExpect(jsonPath("$.paths['" + API + "/file-download/{fileId}'].get").exists());
	}

	@Test
	void rejectsEmptyUnknownAndEscapingFilesAndSkipsOptionsLog() {
		assertThrows(FileManagerException.class,
				() -> fileManagerService.save("x", new MockMultipartFile("file", "e.txt", "text/plain", new byte[0])));
		// MockMvc rethrows an unhandled application exception wrapped in ServletException, so the
		// FileManagerException for the unknown id appears as its cause.
		ServletException unknown = assertThrows(ServletException.class,
				() -> mockMvc.perform(get(API + "/file-download/{fileId}", "unknown").param("downloadType", "x")));
		assertInstanceOf(FileManagerException.class, unknown.getCause());
		// Paths that climb out with .. are refused, even when they first enter a two-character
		// subfolder.
		assertThrows(FileManagerException.class, () -> fileManagerService.getResource("../secret"));
		assertThrows(FileManagerException.class, () -> fileManagerService.getResource("ab/../../secret"));

		// An OPTIONS request, as in a CORS preflight, must write no download log row.
		fileManagerService.saveFileDownloadLog("preflight", System.nanoTime(), new MockHttpServletRequest("OPTIONS", "/x"));
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM sys_use_log WHERE description = 'preflight'",
				Integer.class));
	}
}
