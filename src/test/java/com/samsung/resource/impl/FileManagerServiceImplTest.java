/*
 * Unit-tests the service built by hand, without a Spring context. The DAO is mocked,
 * AccessLogService gets a null session, and the configuration fields are set by reflection before
 * afterPropertiesSet runs. The tests check how downloadType picks an upload folder, including
 * while two saves overlap, and where download logs go.
 */
package com.samsung.resource.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.samsung.accesslog.AccessLogService;
import com.samsung.common.IdGenService;
import com.samsung.common.util.WebUtil;
import com.samsung.resource.dao.FileManagerDao;
import com.samsung.resource.entity.AttachFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(OutputCaptureExtension.class)
class FileManagerServiceImplTest {

	@TempDir
	Path dir;

	private FileManagerServiceImpl service(String customUploadPaths) {
		FileManagerDao dao = mock(FileManagerDao.class);
		// The mock returns the entity it receives, so save hands back the record it built.
		when(dao.insertFileInfo(any())).thenAnswer(invocation -> invocation.getArgument(0));
		FileManagerServiceImpl service = new FileManagerServiceImpl(dao, new IdGenService(), new AccessLogService(null), new WebUtil());
		// These fields would normally come from configuration; customUploadPaths takes
		// comma-separated type=folder pairs.
		ReflectionTestUtils.setField(service, "fileUploadPath", dir.resolve("common").toString());
		ReflectionTestUtils.setField(service, "directoryNameLen", 2);
		ReflectionTestUtils.setField(service, "customUploadPathEnabled", true);
		ReflectionTestUtils.setField(service, "customUploadPaths", customUploadPaths);
		// This must run after the fields are set: folder c exists straight after construction, so
		// this step prepares the configured folders.
		service.afterPropertiesSet();
		return service;
	}

	/**
	 * Saves a file whose content is the type name, checks the recorded folder, then reads the
	 * bytes back through that folder.
	 */
	private void assertUploadLandsIn(FileManagerServiceImpl service, String downloadType, Path folder) throws Exception {
		AttachFile saved = service.save(downloadType, new MockMultipartFile("file", "f.txt", "text/plain", downloadType.getBytes()));
		assertEquals(folder.toString(), saved.getFilePathName());
		assertEquals(downloadType, service.getResource(saved.getFileExtensionName(), saved.getFilePathName())
				.getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	void eachCustomUploadPathPairGetsItsOwnFolder() throws Exception {
		FileManagerServiceImpl one = service("notice=" + dir.resolve("notice"));
		assertUploadLandsIn(one, "notice", dir.resolve("notice"));
		// A type with no configured pair falls back to the common folder.
		assertUploadLandsIn(one, "other", dir.resolve("common"));

		FileManagerServiceImpl three = service("a=" + dir.resolve("a") + ",b=" + dir.resolve("b") + ",c=" + dir.resolve("c"));
		assertTrue(Files.isDirectory(dir.resolve("c")));
		for (String type : new String[] {"a", "b", "c"}) {
			assertUploadLandsIn(three, type, dir.resolve(type));
		}

		// An upload that is still being stored keeps its folder while another type is saved meanwhile.
		CountDownLatch storing = new CountDownLatch(1), otherSaved = new CountDownLatch(1);
		// This upload blocks inside getInputStream until another save has finished, holding its
		// own save mid-store.
		MockMultipartFile slow = new MockMultipartFile("file", "f.txt", "text/plain", "notice".getBytes()) {
			@Override
			public InputStream getInputStream() throws IOException {
				storing.countDown();
				try {
					otherSaved.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				return super.getInputStream();
			}
		};
		CompletableFuture<AttachFile> notice = CompletableFuture.supplyAsync(() -> one.save("notice", slow));
		storing.await();
		// The other type is saved while notice is still storing; if the chosen folder were shared
		// state, this save could redirect notice.
		assertUploadLandsIn(one, "other", dir.resolve("common"));
		otherSaved.countDown();
		// notice still lands in its own folder once released.
		assertEquals(dir.resolve("notice").toString(), notice.get().getFilePathName());
	}

	@Test
	void downloadLogGoesToTheApplicationLogUnlessStoreTypeIsDb(CapturedOutput output) {
		FileManagerServiceImpl service = service("");
		// With storeType log the entry goes through logAccess, so its toString shows up in
		// captured standard output.
		ReflectionTestUtils.setField(service, "storeType", "log");
		service.saveFileDownloadLog("report.txt", System.nanoTime(), new MockHttpServletRequest("GET", "/x"));
		assertTrue(output.getOut().contains("description=report.txt"));
	}
}
