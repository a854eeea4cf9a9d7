/*
 * Runs ParmasReader.getMailConf through the stubbed planned-task runner with the settings prefix
 * "faktury". The test checks that the method returns the prefixed mail settings as one string with
 * the password in clear, while its log line shows asterisks in its place. A log4j appender
 * collects the rendered messages of ParmasReader's logger. It is attached only after the host has
 * started and removed before the host stops.
 */
package com.valdador.client.processes.plannedTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

import hoststub.Host;
import hoststub.PlannedTasks;

/** J18: a planned task runs ParmasReader.getMailConf. */
class ParmasReaderTest {

	private final List<String> logged = new ArrayList<>();
	/**
	 * Keeps only each event's rendered message and needs no layout.
	 */
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			logged.add(event.getRenderedMessage());
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}
	};

	@AfterEach
	void stop() {
		ParmasReader.log.removeAppender(appender);
		Host.stop();
	}

	@Test
	void returnsTheMailSettingsWithThePasswordAndLogsThemMasked() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		settings.setProperty("faktury.UseSSL", "true");
		settings.setProperty("faktury.SMTPAuth", "true");
		settings.setProperty("faktury.UseSTARTTLS", "false");
		settings.setProperty("faktury.SMTPMailServer", "127.0.0.1");
		settings.setProperty("faktury.SMTPPortNo", "2525");
		settings.setProperty("faktury.SMTPUser", "robot");
		settings.setProperty("faktury.UserPassword", "Tajne123");
		Host.start(Files.createTempDirectory("host").toFile(), settings, new MockServletContext());
		ParmasReader.log.addAppender(appender);

		Object result = PlannedTasks.run(ParmasReader.class.getName(), "getMailConf", "faktury");

		// Settings in a fixed order; only the password part differs between the returned value and
		// the logged text.
		String shown = "UseSSL:true, SMTPAuth:true, UseSTARTTLS:false, SMTPMailServer:127.0.0.1, SMTPPortNo:2525, SMTPUser:robot, UserPassword:";
		assertEquals(shown + "Tajne123", result);
		// Exactly one message is logged, and in it the password is replaced by four asterisks.
		assertEquals(List.of(shown + "****"), logged);
	}
}
