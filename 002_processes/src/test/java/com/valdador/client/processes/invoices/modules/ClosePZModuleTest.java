/*
 * Tests ClosePZModule as the PZ module's custom saver. Before each test, a fresh host with its own
 * H2 database is seeded with users, activity assignments and a table of people who handle PZ
 * discrepancies. It also gets a process context holding an earlier three-row table. The save
 * helper runs the stubbed PZ module with given records and returns the process context afterwards.
 * The tests check five things: new PZ rows are written first, the earlier additional-cost and
 * deviation rows are kept after them while the stock row is dropped, percentages follow the
 * order's net amount, entries get the entering user's abbreviation, and the discrepancy people are
 * taken from the first purchaser's row.
 */
package com.valdador.client.processes.invoices.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

import com.valdador.plugin.pzmodule.api.dto.configuration.ConfigurationDto;
import com.valdador.plugin.pzmodule.api.info.SaveInfo;
import com.valdador.plugin.pzmodule.api.record.Record;

import hoststub.Host;
import hoststub.PzModule;

/** J17: the PZ module saves a form's PZ grid through ClosePZModule. */
class ClosePZModuleTest {

	/**
	 * Process id shared by the assignments, the saved context and every save.
	 */
	private static final String PROCESS = "zd_1";

	/**
	 * Runs before each test, so every test starts from the same seeded database and context.
	 */
	@BeforeEach
	void start() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("db.url", "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
		Host.start(Files.createTempDirectory("host").toFile(), settings, new MockServletContext());
		sql("insert into users values ('akowalska', 'Anna', 'Kowalska')");
		sql("insert into assignments values ('zd_1', 'zd_1_weryfikacja', 'akowalska')");
		sql("insert into assignments values ('zd_1', 'zd_1_wyjasnienie_rozbieznosci', 'akowalska')");
		// One row per order creator: the person who explains a discrepancy and the one who accepts
		// it, in that column order, as the first test reads them.
		sql("insert into pm_cust_przypisanie_rozbieznosci_pz values ('pnowak', 'mwisniewski', 'kdyrektor')");
		sql("insert into pm_cust_przypisanie_rozbieznosci_pz values ('jzielinski', 'inny', 'inny')");
		// the order's net amount and the table saved before: additional costs, a stock row, a deviation
		Host.get().getContexts().write(PROCESS, Map.of("kwota_netto_waluta", 800.0,
				"nr_ZD_Tabela", "ZD/0;ZD/0;ZD/0", "opis", "Transport;Stary;Roznica",
				"czastk_kwota_netto", "40;100;4", "procent", "5.0;12.5;0.5",
				"nr_zapasu", "Koszty dodatkowe;Z-7;ODCHYLENIE", "wpisujacy_pozycje", "MWIS;MWIS;KDYR",
				"osoba_wyjasniajaca_rozb", "stary", "akceptujacy_rozbieznosc", "stary"));
	}

	@AfterEach
	void stop() {
		Host.stop();
	}

	private static void sql(String statement) {
		Host.get().getJdbc().getJdbcTemplate().update(statement);
	}

	/**
	 * Builds a PZ row of order ZD/1 with a fixed quantity and unit price; the percentage is
	 * derived from the given value against the order's net amount.
	 */
	private static Record record(String purchaser, String pz, String name, String value, String stock, String enteredBy) {
		Record record = new Record();
		record.put("tworca_zamowienia", purchaser);
		record.put("nr_zamowienia", "ZD/1");
		record.put("nr_pz_pu", pz);
		record.put("nazwa_pozycji", name);
		record.put("mpk", "MPK1");
		record.put("ilosc", "2");
		record.put("jednostka", "szt");
		record.put("cena_jednostkowa", "1");
		record.put("wartosc", value);
		record.put("nr_zapasu", stock);
		record.put("wpisujacy_pozycje", enteredBy);
		return record;
	}

	/**
	 * Names ClosePZModule as the configuration's saver class, requires the save to report success,
	 * and returns the process variables as stored afterwards.
	 */
	private static Map<String, Object> save(String activityId, List<Record> records) throws Exception {
		ConfigurationDto conf = new ConfigurationDto();
		conf.setCustomSaverClass(ClosePZModule.class.getName());
		assertTrue(PzModule.save(conf, new SaveInfo(PROCESS, activityId), records).isSuccess());
		return Host.get().getContexts().read(PROCESS);
	}

	@Test
	void savesPzRowsBeforeKeptCostRowsWithPeopleForTheFirstPurchaser() throws Exception {
		Map<String, Object> context = save("zd_1_weryfikacja", List.of(
				record("pnowak", "PZ/5", "Kabel", "250", "N1", ""),
				record("jzielinski", "PZ/6", "Zlaczka", "1", "N2", "JNOW")));

		assertEquals("ZD/1;ZD/1;ZD/0;ZD/0", context.get("nr_ZD_Tabela"));
		// Kept rows carry no PZ number or unit, so their cells are empty.
		assertEquals("PZ/5;PZ/6;;", context.get("nr_PZ_Tabela"));
		assertEquals("Kabel;Zlaczka;Transport;Roznica", context.get("opis"));
		assertEquals("szt;szt;;", context.get("jm"));
		// 250 * 100 / 800 = 31.25; 1 * 100 / 800 = 0.125 -> 0.13 (half up); kept rows the same way: 40 and 4 of 800
		assertEquals("31.25;0.13;5.0;0.5", context.get("procent"));
		assertEquals("250;1;40;4", context.get("czastk_kwota_netto"));
		assertEquals("N1;N2;Koszty dodatkowe;ODCHYLENIE", context.get("nr_zapasu"));
		// An empty entering-user cell takes the abbreviation of the user assigned to the activity:
		// first-name initial plus three surname letters, upper-cased (AKOW). A given value such as
		// JNOW stays as it is.
		assertEquals("AKOW;JNOW;MWIS;KDYR", context.get("wpisujacy_pozycje"));
		// Both people come from the discrepancy row of the first record's purchaser; the second
		// record's purchaser is not used.
		assertEquals("mwisniewski", context.get("osoba_wyjasniajaca_rozb"));
		assertEquals("kdyrektor", context.get("akceptujacy_rozbieznosc"));
		assertEquals(800.0, context.get("kwota_netto_waluta"));
	}

	@Test
	void keepsThePeopleWhenExplainingOrWhenThePurchaserHasNoRow() throws Exception {
		Map<String, Object> context = save("zd_1_wyjasnienie_rozbieznosci", List.of(record("pnowak", "PZ/5", "Kabel", "250", "N1", "")));
		// On the explaining activity, the earlier people stay unchanged.
		assertEquals("PZ/5;;", context.get("nr_PZ_Tabela"));
		assertEquals("stary", context.get("osoba_wyjasniajaca_rozb"));
		assertEquals("stary", context.get("akceptujacy_rozbieznosc"));

		context = save("zd_1_weryfikacja", List.of(record("nieznany", "PZ/7", "Kabel", "250", "N1", "")));
		// The second save replaces the first save's PZ row instead of adding to it; a purchaser
		// without a discrepancy row leaves both people as they were.
		assertEquals("PZ/7;;", context.get("nr_PZ_Tabela"));
		assertEquals("stary", context.get("osoba_wyjasniajaca_rozb"));
		assertEquals("stary", context.get("akceptujacy_rozbieznosc"));
	}

	@Test
	void recomputesTheKeptRowsPercentForANewNetAmount() throws Exception {
		// Writing only the net amount leaves the earlier table in place, as the kept 40 and 4 rows
		// show.
		Host.get().getContexts().write(PROCESS, Map.of("kwota_netto_waluta", 1000.0));
		// 250, 40 and 4 of 1000
		assertEquals("25.0;4.0;0.4", save("zd_1_weryfikacja", List.of(record("pnowak", "PZ/5", "Kabel", "250", "N1", ""))).get("procent"));
	}

	@Test
	void abbreviatesShortNamesAndAnUnknownUserAsFarAsTheyGo() throws Exception {
		sql("insert into users values ('lwu', '', 'Wu')");
		sql("insert into assignments values ('zd_1', 'zd_1_korekta', 'lwu')");
		sql("insert into assignments values ('zd_1', 'zd_1_kontrola', 'nieznany')");
		// With an empty first name only the surname remains, giving WU; an assigned user missing
		// from the users table gives an empty abbreviation.
		assertEquals("WU;MWIS;KDYR", save("zd_1_korekta", List.of(record("pnowak", "PZ/5", "Kabel", "250", "N1", ""))).get("wpisujacy_pozycje"));
		assertEquals(";MWIS;KDYR", save("zd_1_kontrola", List.of(record("pnowak", "PZ/5", "Kabel", "250", "N1", ""))).get("wpisujacy_pozycje"));
	}
}
