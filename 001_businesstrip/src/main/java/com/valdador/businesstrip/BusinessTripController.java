/*
 * Backs the business-trip (delegation) settlement screen of a Shark workflow form. The open and
 * close endpoints render the view and write audit entries. The settle endpoint computes a
 * settlement through a SettlementService and saves or replaces the BusinessTrip record. The
 * saveToProcess endpoint reads that saved record and rebuilds four dynamic tables (summary, costs,
 * spendings, routes) in the activity context. Each table column is a context variable whose value
 * is a semicolon-separated string, and row i is the i-th segment of every column. That endpoint
 * fails with "read.errorMsg" until settle has stored a record for the delegation number.
 */
package com.valdador.businesstrip;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.plusmpm.CUF.util.extension.DynamicTableFunctions;
import com.plusmpm.util.SharkFunctions;
import com.plusmpm.util.XpdlPackageManager;
import com.valdador.businesstrip.audit.AuditTypes;
import com.valdador.businesstrip.config.Configuration;
import com.valdador.businesstrip.config.ConfigurationService;
import com.valdador.businesstrip.config.data.ActionConf;
import com.valdador.businesstrip.config.data.InputParams;
import com.valdador.businesstrip.config.data.JsonConf;
import com.valdador.businesstrip.config.data.OtherParams;
import com.valdador.businesstrip.config.data.OutputParams;
import com.valdador.businesstrip.database.model.BusinessTrip;
import com.valdador.businesstrip.database.model.BusinessTripQuantities;
import com.valdador.businesstrip.database.model.BusinessTripRoute;
import com.valdador.businesstrip.database.model.BusinessTripSpendings;
import com.valdador.businesstrip.document.BusinessTripDocumentService;
import com.valdador.businesstrip.dto.ActionConfDto;
import com.valdador.businesstrip.dto.BusinessTripDto;
import com.valdador.businesstrip.exception.DMException;
import com.valdador.businesstrip.module.BusinessTripListeners;
import com.valdador.businesstrip.settlement.SettlementCountry;
import com.valdador.businesstrip.settlement.SettlementService;
import com.valdador.businesstrip.settlement.SettlementServiceFactory;
import com.valdador.businesstrip.user.context.UserContext;
import com.valdador.businesstrip.util.Exchange;
import com.valdador.businesstrip.util.Tools;
import com.valdador.businesstrip.util.Translation;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each endpoint reports success or failure as a flag in its model or response map, except open,
 * which throws when no configuration is found.
 */
@Controller
@RequestMapping(value = "businessTrip")
public class BusinessTripController {

	private static final Logger log = LoggerFactory.getLogger(BusinessTripController.class);

	/**
	 * Stores, reads, updates and deletes BusinessTrip records, keyed by delegation number.
	 */
	@Autowired
	public BusinessTripService businessTripService;

	/**
	 * Selects the settlement implementation from the trip type ("kraj" or "zagranica") and the
	 * settlement country.
	 */
	@Autowired
	public SettlementServiceFactory settlementServiceFactory;

	/**
	 * Used only by generateAndLink, which passes the process, activity and delegation ids.
	 */
	@Autowired
	public BusinessTripDocumentService businessTripDocumentService;
	
	/**
	 * openBusinessTrip reads the configuration it has just saved back through
	 * Configuration.getActionConf, so save must make it available under the InputParams id.
	 */
	@Autowired
	@Qualifier("configurationService")
	public ConfigurationService configurationService;

	/**
	 * Supplies the BusinessTripListeners modules that may replace the context map before
	 * saveToProcess writes it.
	 */
	@Autowired
	private ModuleAccessor moduleAccessor;

	/**
	 * Supplies the user name recorded in every audit entry.
	 */
	@Autowired
	private UserContext userContext;

	/**
	 * Expects a form field "actionConf" holding JSON. The JSON must carry inputParams with an id,
	 * because that id is the key used to read the saved configuration back.
	 */
	@RequestMapping(value = "open", method = RequestMethod.POST, consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public String openBusinessTrip(Model model, @RequestBody MultiValueMap<String, Object> actionConf, HttpServletRequest request) throws Exception {
		// Taken before the configuration is loaded, so the audit entry covers the whole open.
		Date start = new Date();
		configurationService.loadConfiguration();
		ActionConfDto actionConfDto = convertParams(actionConf);
		configurationService.save(actionConfDto);

		//Odczytanie InputParams dla requestu
		ActionConf savedActionConf = Configuration.getActionConf(actionConfDto.getInputParams().getId());
		// A missing configuration or missing InputParams skips the audit and ends in the
		// RuntimeException below, so no view is returned.
		if(savedActionConf != null && savedActionConf.getInputParams() != null){
			String delegationNr = savedActionConf.getInputParams().getId();
			InputParams inputParams = Configuration.getActionConf(delegationNr).getInputParams();

			// Must run before the model attributes are added: it sets the rate date on
			// inputParams, or adds to the configuration's hidden fields, and those same objects
			// are placed on the model. Its errors do not stop the view.
			setRateDate(inputParams, delegationNr, model);
			model.addAttribute("inputParams", inputParams);
			model.addAttribute("activityVariableParams", Configuration.getActionConf(delegationNr).getActivityVariableParams());
			// Request attribute "decorator" is set to "empty" before the view is returned.
			request.setAttribute("decorator", "empty");

			// Written only on the success path, with an empty parameter map.
			logAudit(AuditTypes.AUDIT_OPEN_MODULE, true, new HashMap<>(), start);

			return "businessTripBody";
		}else{
			throw new RuntimeException("Nie można pobrać inputParams z zapisanego actionConf");
		}

	}

	/**
	 * Only records the audit entry, with start and stop both taken now, and answers 204 with no
	 * body.
	 */
	@RequestMapping(value = "close", method = RequestMethod.POST)
	public ResponseEntity<Void> auditCloseBusinessTrip() {
		logAudit(AuditTypes.AUDIT_CLOSE_MODULE, true, new HashMap<>(), new Date());
		return ResponseEntity.noContent().build();
	}

	/**
	 * For trip type exactly "zagranica" (case-sensitive here), reads the saved trip and asks
	 * Exchange for the exchange-rate date, storing it on inputParams. The trip may be null if
	 * nothing has been settled yet. For any other type, "data_kursu" is appended to the
	 * configuration's fieldsToHide list when that list exists. Any exception is logged and turned
	 * into model attributes success="false" and message, so the page still renders.
	 */
	private void setRateDate(InputParams inputParams, String delegationNr, Model model) throws Exception {
		try {
			Date rateDate = null;
			if("zagranica".equals(inputParams.getType())) {
				BusinessTrip busnTrip = businessTripService.get(inputParams.getId());

				rateDate = Exchange.selectExchangeRateDate(busnTrip, inputParams.getAdvanceDate(), inputParams.getProcessId(), inputParams.getActivityId(), inputParams.getId());
				inputParams.setRateDate(rateDate);
			} else {
				// pobieranie konfiguracji po id
				ActionConf actionConf = Configuration.getActionConf(delegationNr);
				if(actionConf != null && actionConf.getFieldsToHide() != null){
					actionConf.getFieldsToHide().add("data_kursu");
				}
			}
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			model.addAttribute("success", "false");
			model.addAttribute("message", e.getLocalizedMessage());
		}
	}

	// Odczytywanie zapisanych danych rozliczenia delegacji
	@RequestMapping(value = "load", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadBusinessTrip(@RequestParam String processId, @RequestParam String activityId,
	                                            @RequestParam String type, @RequestParam String id) {

		log.trace("************************* OdczytDelegacji ****************************");
		log.debug("Odczytanie danych rozliczenia delegacji dla process_id" + processId + " activity_id " + activityId
				+ " typ delegacji " + type + " nr_delegacji " + id);

		// Only the id selects the record; processId, activityId and type are logged but not used.
		// A missing record still yields success true, with a null "data" entry.
		Map<String, Object> response = new HashMap<>();

		try {
			response.put("data", businessTripService.get(id));
			response.put("success", true);

		} catch (Exception e) {
			response.put("success", false);
			response.put("message", e.getLocalizedMessage());
			log.error("Nie można pobrać zapisanych danych z bazy danych ponieważ : ", e);
		}

		return response;
	}

	// Zapisnie rozliczenia delegacji na mapie procesu
	@RequestMapping(value = "saveToProcess", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveBusinessTripToProcessCtx(@RequestParam String processId,
															@RequestParam String activityId, @RequestParam String type,
															@RequestParam String id) {

		log.trace("************************* ZapisNaMapieProcesu ****************************");

		final Map<String, Object> response_object = new HashMap<>();

		log.debug("Odczytanie danych rozliczenia delegacji dla process_id" + processId + " activity_id " + activityId
				+ " typ delegacji " + type + " nr_delegacji " + id);

		// All reads and writes of the process and activity contexts run inside one Shark
		// transaction. The catch block below marks it rollback-only, so a failure partway leaves
		// both contexts unchanged, and the response carries success false.
		SharkTransactionManager mgr = TransactionManagerFactory.getSharkTransactionManager();
		TransactionTemplate tt = new TransactionTemplate(mgr);

		tt.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				try {

					// Shark transaction
					SharkTransaction st = mgr.getSharkTransaction();

					BusinessTrip delegacja = businessTripService.get(id);

					// A trip must have been stored by the settle endpoint first.
					if (delegacja == null)
						throw new DMException("read.errorMsg");

					// Each OutputParams table mapping goes from a logical field name (such as
					// "nr_delegacji") to the name of the context variable that holds that column.
					OutputParams outputParams = Configuration.getActionConf(id).getOutputParams();

					// Waluta dla kosztów z konfiguracji, domyślnie waluta polska
					JsonConf jsonConf = Configuration.getJsonConfigForDate(delegacja.getNr_delegacji(),delegacja.getData_powrotu());
					String waluta = jsonConf.getCurrencyName();
					if(StringUtils.isBlank(waluta)) {
						waluta = jsonConf.getNazwaPolskiejWaluty();
					}
					boolean bSplitCountries = jsonConf.getZagranica().getRozdziel_ryczalty();

					// Proces i zadanie activityMapa
					ProcessService processService = ServiceFactory.getProcessService();
					ActivityService activityService = ServiceFactory.getActivityService();
					// This context snapshot is taken before any clearing. It is the source for
					// deleting this trip's rows, and for recovering extra column values by row id
					// in addSpendings and addRoutes.
					Map<String, Object> mapa = activityService.getActivityContext(processId, activityId);
					Tools.logTraceContextMap(mapa, "Wartości mapy zadania przed aktualizacją : ");

					List<ExtendedAttribute> variableSets = getVariableSets(st, processId, activityId);

					// Wszystkie identyfikatory kolumn tabel dynamicznych oddzielane  średnikiem
					// jako arraye

					String [] identyfikatory_podsumowan = getAllColumnsFromTable(outputParams.getSummaryTableParams().values(), variableSets, mapa.keySet());
					String [] identyfikatory_kosztów = getAllColumnsFromTable(outputParams.getCostsTableParams().values(), variableSets, mapa.keySet());
					String [] routesTabIdentifiers = getAllColumnsFromTable(outputParams.getRoutesTableParams().values(), variableSets, mapa.keySet());
					String [] identyfikatory_wydatków = getAllColumnsFromTable(outputParams.getSpendingsTableParams().values(), variableSets, mapa.keySet());

					// Czyszczenie tabel dynamicznych

					Map<String, Object> wyczyszczona_tabela_podsumowan = clearSummaryTable(id,
							outputParams.getSummaryTableParams(), identyfikatory_podsumowan, delegacja, mapa);

					Map<String, Object> wyczyszczona_tabela_kosztow = clearCostsTable(id,
							outputParams.getCostsTableParams(), identyfikatory_kosztów, bSplitCountries, delegacja, mapa);

					Map<String, Object> wyczyszczona_tabela_tras = clearRoutesTable(id,
							outputParams.getRoutesTableParams(), routesTabIdentifiers, mapa);

					Map<String, Object> wyczyszczona_tabela_wydatkow = clearSpendingsTable(type, id,
							outputParams.getSpendingsTableParams(), identyfikatory_wydatków, delegacja, mapa);

					// Scalanie tablic czyste wartości
					Map<String, Object> tabela_sumaryczna = mergeTablesAndRemoveDuplicates(mapa,
							wyczyszczona_tabela_podsumowan, wyczyszczona_tabela_kosztow, wyczyszczona_tabela_wydatkow, wyczyszczona_tabela_tras);
					Tools.logTraceContextMap(tabela_sumaryczna, "Wartości mapy zadania po wyczyszczeniu : ");

					// Podsumowania
					addSummary(tabela_sumaryczna, outputParams.getSummaryTableParams(), identyfikatory_podsumowan, delegacja, id, jsonConf.getDomesticCountryName());

					// Koszta
					addCosts(tabela_sumaryczna, outputParams.getCostsTableParams(), identyfikatory_kosztów, delegacja, waluta, bSplitCountries, jsonConf.getDomesticCountryName());

					// Wydatki
					addSpendings(tabela_sumaryczna, outputParams.getSpendingsTableParams(), identyfikatory_wydatków, delegacja, mapa);

					// Trasy
					addRoutes(tabela_sumaryczna, outputParams.getRoutesTableParams(), routesTabIdentifiers, delegacja, mapa);

					// Overwrites only the rebuilt table columns in the context map.
					mapa.putAll(tabela_sumaryczna);
					Tools.logTraceContextMap(mapa, "Wartości mapy zadania po dodaniu aktualnych : ");

					// Dodatkowy modul w którym można dokonywać customowych działań na zapisywanych danych
					for (com.valdador.plugin.framework.Module<BusinessTripListeners> module : moduleAccessor.getModules(BusinessTripListeners.class)) {
						mapa = module.getObject().beforeWriteToProcess(mapa, delegacja);
					}
					Tools.logTraceContextMap(mapa, "Wartości mapy zadania po wykonaniu CustomClass : ");

					// Zapisanie mapy procesu i mapy zadania
					processService.setProcessContext(processId, mapa);
					if (log.isTraceEnabled()) {
						Tools.logTraceContextMap(processService.getProcessContext(processId),
								"Wartości zapisanej mapy procesu : ");
					}

					activityService.setActivityContext(processId, activityId, mapa);
					if (log.isTraceEnabled()) {
						Tools.logTraceContextMap(activityService.getActivityContext(processId, activityId),
								"Wartości zapisanej mapy zadania : ");
					}

					// Zwrotka
					response_object.put("success", true);

				} catch (Exception e) {
					// Rolls back the context writes while the response reports the localized
					// error.
					status.setRollbackOnly();
					response_object.put("success", false);
					response_object.put("message", e.getLocalizedMessage());
					log.error("Nie można zapisać danych na formularzu procesu ponieważ : ", e);
				}
			}
		});

		return response_object;
	}

	/**
	 * Gathers the values of every VARIABLE_SET (editable) and VARIABLE_SET_VIEW (read-only)
	 * extended attribute on the current activity definition, editable ones first. A null list for
	 * either name is skipped.
	 */
	private List<ExtendedAttribute> getVariableSets(SharkTransaction st, String processId, String activityId) {
		Activity activity = getActivityDefinition(st, processId, activityId);
		List<ExtendedAttribute> editableTables = activity.getExtendedAttributes()
				.getElementsForName("VARIABLE_SET");
		List<ExtendedAttribute> notEditableTables = activity.getExtendedAttributes()
				.getElementsForName("VARIABLE_SET_VIEW");
		List<ExtendedAttribute> variableSets = new ArrayList<>();
		Optional.ofNullable(editableTables).ifPresent(variableSets::addAll);
		Optional.ofNullable(notEditableTables).ifPresent(variableSets::addAll);
		return variableSets;
	}

	/**
	 * Resolves the XPDL package from the process instance id, then the process and activity
	 * definitions. Checked exceptions are rethrown unchecked through SneakyThrows.
	 */
	@SneakyThrows
	private Activity getActivityDefinition(SharkTransaction st, String processId, String activityId) {
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(processId);
		String processDefId = SharkFunctions.getProcessDefId(processId);
		String activityDefId = SharkFunctions.getActivityDefId(processId, activityId);

		return pack.getWorkflowProcess(processDefId).getActivity(activityDefId);
	}

	/**
	 * Each variable-set value is a newline-separated (LF or CRLF) list of variable names. The
	 * first set that contains any configured column decides the result: that set's names that
	 * exist in the activity context, plus all configured columns. If no set contains one, the
	 * configured columns alone are returned. Example: configured {A,B}, set "A\nB\nC\nD", context
	 * keys {A,C} gives {A,B,C} in no fixed order.
	 */
	private String[] getAllColumnsFromTable(Collection<String> partialTableColumns, List<ExtendedAttribute> variableSets, Set<String> activityVariables) {
		for (String column : partialTableColumns) {
			for (ExtendedAttribute attribute : variableSets) {
				List<String> elements  = new ArrayList<>();
				String value = attribute.getVValue();
				Optional.ofNullable(value).ifPresent(v -> elements.addAll(Arrays.asList(value.split("\\r?\\n"))));
				if (elements.contains(column)) {
					Set<String> variables = filterVariables(elements, activityVariables);
					variables.addAll(partialTableColumns);
					return variables.toArray(new String[0]);
				}
			}
		}
		return partialTableColumns.toArray(new String[0]);
	}

	/**
	 * Keeps only names present as activity-context keys, and drops duplicates through the set.
	 */
	private Set<String> filterVariables(List<String> variableSetElements, Set<String> activityVariables) {
		return variableSetElements.stream()
				.filter(activityVariables::contains)
				.collect(Collectors.toSet());
	}

	/**
	 * Runs in a Spring transaction. Exceptions are caught rather than thrown, so rollback comes
	 * from marking the current status rollback-only in the catch block.
	 */
	@Transactional(rollbackFor = Exception.class)
	@RequestMapping(value = "settle", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> settleAndSaveBusinessTrip(@RequestBody BusinessTripDto settleRequest) {

		log.trace("************************* RozliczDelegacje ****************************");

		final Map<String,Object> response = new HashMap<>();

		try {

			// The type is checked case-insensitively. Any other value returns a failure message
			// key before the database is touched.
			if (!settleRequest.getType().equalsIgnoreCase("kraj") && !settleRequest.getType().equalsIgnoreCase("zagranica")) {
				response.put("success", false);
				response.put("message", "settlement.settle.errorMsg.incorrectType");
				log.error("Błędny typ delegacji : " + settleRequest.getType());
				return response;
			}

			log.debug("Zapisywanie danych rozliczenia delegacji dla process_id" + settleRequest.getProcessId() + " activity_id "
					+ settleRequest.getActivityId() + " typ delegacji " + settleRequest.getType());

			// Uzupełnienie settlementCountry z konfiguracji jeśli nie jest podane z frontendu
			if (settleRequest.getSettlementCountry() == null) {
				String delegationNr = settleRequest.getBaseData().getNr_delegacji();
				ActionConf actionConf = Configuration.getActionConf(delegationNr);
				if (actionConf != null) {
					OtherParams otherParams = actionConf.getOtherParams();
					if (otherParams != null && otherParams.getSettlementCountry() != null) {
						settleRequest.setSettlementCountry(otherParams.getSettlementCountry());
						log.debug("Ustawiono settlementCountry z konfiguracji: {}", otherParams.getSettlementCountry());
					}
				}
			}

			// Sprawdzenie czy istnieje zapisana delegacja
			BusinessTrip busnTrip = businessTripService.get(settleRequest.getBaseData().getNr_delegacji());

			// Stworzenie rozliczenia delegacji i zapisanie bądź update jego wartości (tworzenie snapshot'a)
			boolean settleNew = busnTrip == null || !busnTrip.getTyp_delegacji().equalsIgnoreCase(settleRequest.getType());
			if (settleNew) {

				// Usunięcie poprzedniego rozliczenia i stworzenie nowego
				if (busnTrip != null) {
					businessTripService.delete(busnTrip);
				}
				BusinessTrip newBusnTrip = new BusinessTrip();
				// settle also puts the "data" summary map into the response.
				newBusnTrip = this.settle(newBusnTrip, settleRequest, response);
				businessTripService.save(newBusnTrip);
			} else {
				busnTrip = this.settle(busnTrip, settleRequest, response);
				businessTripService.update(busnTrip);
			}

			response.put("success", true);

		} catch (Exception e) {
			// Works only when the call came through the transactional proxy, so a current
			// transaction status exists. The swallowed exception still rolls back the delete and
			// save.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			response.put("success", false);
			response.put("message", e.getLocalizedMessage());
			log.error("Nie można rozliczyć delegacji ponieważ : ", e);

		}

		return response;
	}

	@RequestMapping(value = "generateAndLink", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> generateDocumentAndLinkToProcess(@RequestParam String processId,
																@RequestParam String activityId, @RequestParam String type, @RequestParam String id) {
		log.trace("************************* GenerowaniePDFPodlaczeniePodProces ****************************");
		log.debug("Generowania pdf rozliczenia delegacji i podłączanie pod proces process_id" + processId + " activity_id "
				+ activityId + " typ delegacji " + type + " nr_delegacji " + id);	

		// The type parameter is only logged.
		Map<String, Object> response = new HashMap<>();

		try {
			businessTripDocumentService.prepareAndAttachPdfs(processId, activityId, id);
			response.put("success", true);

		} catch (Exception e) {
			response.put("success", false);
			response.put("message", e.getLocalizedMessage());
			log.error("Nie można wygenerować dokumentu pdf i podłączyć do procesu ponieważ : ", e);
		}

		return response;
	}

	/**
	 * Returns null, so nothing is cleared, when there is no configuration, no OtherParams, a
	 * hidden spending table, or a blank "nr_delegacji" mapping. Otherwise the context must contain
	 * the mapped trip-number variable, and rows whose trip-number cell equals delegationNr are
	 * removed from the table's columns.
	 */
	private Map<String, Object> clearSpendingsTable(String type, String delegationNr, Map<String,String>mapping_wydatkow, String[] identyfikatory_wydatków, BusinessTrip delegacja, Map<String, Object> mapa) throws DMException, Exception {
		ActionConf actionConf = Configuration.getActionConf(delegationNr);
		if(actionConf != null && actionConf.getOtherParams() != null) {
			if(actionConf.getOtherParams().getIsSpendingTableVisible()) {
				if (StringUtils.isNotBlank(mapping_wydatkow.get("nr_delegacji"))) {
					// Wyczyszczene tabeli wydatków z wartości
					log.trace("Mapowanie wydatków");
					Map<String, String> warunek = new HashMap<>();

					String map_wydatkow_nr_delegacji = mapping_wydatkow.get("nr_delegacji");

					// Usunięcie wydatków przez nr delegacji

					if (map_wydatkow_nr_delegacji != null && !map_wydatkow_nr_delegacji.equals("")) {

						// Sprawdzenie czy mapa procesu zawiera zmienną z która powiązany jest numer delegacji
						if (!mapa.containsKey(map_wydatkow_nr_delegacji)) {
							log.error("Brak " + map_wydatkow_nr_delegacji + " zmiennej w mapie procesu.");
							throw new DMException("settlement.saveToProcess.errorMsg.spendingsTab.noIdOnProcessMap");
						}
						// The condition pairs the trip-number column variable with this
						// delegation's number, so rows of other trips stay.
						warunek.put(map_wydatkow_nr_delegacji, delegationNr);

						// Tabela wydatków i usuwanie po nr delegacji
						log.debug("Usuwanie wydatków dla nr delegacji " + delegationNr);
						Map<String, Object> wyczyszczona_tabela_wydatkow = DynamicTableFunctions
								.deleteRecordsAllConditions(mapa, identyfikatory_wydatków, warunek);
						sprawdzWyczyszczonaTabele(wyczyszczona_tabela_wydatkow, identyfikatory_wydatków, mapping_wydatkow);

						return wyczyszczona_tabela_wydatkow;
					} else {
						throw new DMException("settlement.saveToProcess.errorMsg.noIdInSpendingsTab");
					}
				}
			}
		}
		return null;
	}

	/**
	 * Same clearing as for spendings, but mandatory: a missing "nr_delegacji" mapping throws
	 * instead of returning null. The mapped variable must exist in the context.
	 */
	private Map<String, Object> clearCostsTable(String id, Map<String,String> mapping_kosztow, String[] identyfikatory_kosztów, boolean bSplitCountries, BusinessTrip delegacja, Map<String, Object> mapa) throws DMException, Exception {



		// Wyczyszczene tabeli kosztów

		HashMap<String,String> warunek = new HashMap<>();
		String map_kosztow_nr_delegacji = mapping_kosztow.get("nr_delegacji");

		// Usunięcie po nr delegacji
		if(map_kosztow_nr_delegacji !=null && !map_kosztow_nr_delegacji.equals("")) {

			// Sprawdzenie czy mapa procesu zawiera zmienną z która powiązany jest numer delegacji

			if (!mapa.containsKey(map_kosztow_nr_delegacji)) {
				log.error("Brak " + map_kosztow_nr_delegacji + " zmiennej w mapie procesu.");
				throw new DMException("settlement.saveToProcess.errorMsg.costsTab.noIdOnProcessMap");
			}
			warunek.put(map_kosztow_nr_delegacji, id);

			// Tabela kosztów i usuwanie po nr delegacji
			log.debug("Usuwa kosztow rozliczenia dla nr delegacji " + id);
			Map<String, Object> wyczyszczona_tabela_kosztow = DynamicTableFunctions
					.deleteRecordsAllConditions(mapa,identyfikatory_kosztów, warunek);

			sprawdzWyczyszczonaTabele(wyczyszczona_tabela_kosztow, identyfikatory_kosztów, mapping_kosztow);
			return wyczyszczona_tabela_kosztow;
		}
		else {
			throw new DMException("settlement.saveToProcess.errorMsg.noIdInCostsTab");
		}
	}

	/**
	 * Optional like spendings: a blank "nr_delegacji" mapping returns null. A mapped but absent
	 * context variable throws DMException.
	 */
	private Map<String, Object> clearRoutesTable(String id, Map<String,String> routesMapping, String[] allTableVariables, Map<String, Object> activityMap) throws Exception {
		String routeDelegationVar = routesMapping.get("nr_delegacji");


		if(StringUtils.isBlank(routeDelegationVar)){
			return null;
		}

		// Sprawdzenie czy mapa procesu zawiera zmienną z która powiązany jest numer delegacji
		if (!activityMap.containsKey(routeDelegationVar)) {
			log.error("Brak {} zmiennej w mapie procesu.", routeDelegationVar);
			throw new DMException("settlement.saveToProcess.errorMsg.costsTab.noIdOnProcessMap");
		}

		// Tabela tras i usuwanie po nr delegacji
		Map<String, String> condition = new HashMap<>();
		condition.put(routeDelegationVar, id);
		log.debug("Usuwa trasy rozliczenia dla nr delegacji {}", id);
		Map<String, Object> clearedRoutesTable = DynamicTableFunctions.deleteRecordsAllConditions(
				activityMap, allTableVariables, condition);

		sprawdzWyczyszczonaTabele(clearedRoutesTable, allTableVariables, routesMapping);
		return clearedRoutesTable;
	}

	/**
	 * Synchronising first makes every column hold the same number of cells, so the ';' appended
	 * per new row keeps the columns aligned. Rows are added in a fixed order: domestic diet,
	 * foreign diets, flat rates, station transfers, then mileage. Trip-level amounts use the
	 * configured currency with rate 1.0. Per-country rows use that country's currency and exchange
	 * rate.
	 */
	private void addCosts(Map<String, Object> wyczyszczona_tabela_kosztow, Map<String,String>mapping_kosztow, String[] ids_tabeli_kosztow, BusinessTrip delegacja, final String waluta, boolean bSplitCountries, String dommesticCountryName) throws Exception {

		// Zapisywanie kosztów rozliczenia

		// Synchronizacja liczby wartości w kazdej kolumnie
		synchroniseColumnsValuesNumber(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow);

		// PL: Dieta krajowa | EN: domestic diet
		if(delegacja.getDieta_kraj()!=null && delegacja.getDieta_kraj()>=0) {
			log.trace("Dodawanie diety krajowej do tabeli kosztów " + delegacja.getDieta_kraj());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow,
					mapping_kosztow, delegacja, Translation.getCustomMessage("dieta_krajowa"),
					delegacja.getDieta_kraj(), waluta, 1.0);
		}

		// PL: Dieta zagraniczna | EN: foreign diet
		if (delegacja.getDieta_zagranica() != null && delegacja.getDieta_zagranica() >= 0) {

			// One row per non-domestic country, with its diet in that country's currency. The
			// domestic entry is recognised by a case-insensitive name match.
			for (BusinessTripQuantities kraj : delegacja.getIlosci()) {

				if(!kraj.getKraj().equalsIgnoreCase(dommesticCountryName)) {
					log.trace("Dodawanie diety zagranicznej do tabeli kosztów dla kraju " + kraj.getKraj() + " dieta "
							+ kraj.getDieta_w_walucie_kraju() + " w walucie" + kraj.getWaluta());
					dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow,
							mapping_kosztow, delegacja,
							Translation.getCustomMessage("dieta_zagraniczna") + " - " + Translation.getCustomMessage(kraj.getKraj()),
							kraj.getDieta_w_walucie_kraju(), kraj.getWaluta(), kraj.getKurs_walutowy());
				}
			}
		}

		//PL: Ryczalt za srodki miejskie | EN: city transport flat rate
		if (delegacja.getRyczalt_srodki_miejskie_kraj() != null && delegacja.getRyczalt_srodki_miejskie_kraj()> 0) {
			log.trace("Dodawanie ryczaltu za srodki miejskie (kraj) do tabeli kosztów "
					+ delegacja.getRyczalt_srodki_miejskie_kraj());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_srodki_miejskie")+" - "+Translation.getCustomMessage("kraj"),
					delegacja.getRyczalt_srodki_miejskie_kraj(), waluta, 1.0);
		}
		//PL: Ryczalt za srodki miejskie | EN: city transport flat rate
		if ("zagranica".equalsIgnoreCase(delegacja.getTyp_delegacji()) && !bSplitCountries
				&& delegacja.getRyczalt_srodki_miejskie_zagranica() != null
				&& delegacja.getRyczalt_srodki_miejskie_zagranica() > 0) {
			log.trace("Dodawanie ryczaltu za srodki miejskie (zagranica) do tabeli kosztów "
					+ delegacja.getRyczalt_srodki_miejskie_zagranica());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_srodki_miejskie")+" - "+Translation.getCustomMessage("zagranica"),
					delegacja.getRyczalt_srodki_miejskie_zagranica(), waluta, 1.0);
		}

		//PL: Ryczalt za noclegi | EN: flat rate for accommodation
		if (delegacja.getRyczalt_noclegi_kraj() != null && delegacja.getRyczalt_noclegi_kraj()> 0) {
			log.trace(
					"Dodawanie ryczaltu za noclegi (kraj) do tabeli kosztów " + delegacja.getRyczalt_noclegi_kraj());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_noclegi")+" - "+Translation.getCustomMessage("kraj"), delegacja.getRyczalt_noclegi_kraj(), waluta, 1.0);
		}
		//PL: Ryczalt za noclegi | EN: flat rate for accommodation
		if ("zagranica".equalsIgnoreCase(delegacja.getTyp_delegacji()) && !bSplitCountries
				&& delegacja.getRyczalt_noclegi_zagranica() != null && delegacja.getRyczalt_noclegi_zagranica() > 0) {
			log.trace("Dodawanie ryczaltu za noclegi (zagranica) do tabeli kosztów "
					+ delegacja.getRyczalt_noclegi_zagranica());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_noclegi")+" - "+Translation.getCustomMessage("zagranica"),
					delegacja.getRyczalt_noclegi_zagranica(), waluta, 1.0);
		}

		//PL: Ryczałty dla poszczególnych krajów
		if(bSplitCountries){

			for (BusinessTripQuantities kraj : delegacja.getIlosci()) {

				if(!kraj.getKraj().equalsIgnoreCase(dommesticCountryName)) {

					//Ryczalt za noclegi | EN: flat rate for accommodation
					if (kraj.getRyczalt_noclegi() != null && kraj.getRyczalt_noclegi() > 0) {

						dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_noclegi") + " - " + Translation.getCustomMessage(kraj.getKraj()),
								kraj.getRyczalt_noclegi(), kraj.getWaluta(), kraj.getKurs_walutowy());
					}
					//Ryczalt za srodki miejskie | EN: city transport flat rate
					if (kraj.getRyczalt_doby_kom_miejskiej() != null && kraj.getRyczalt_doby_kom_miejskiej() > 0) {

						dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_srodki_miejskie") + " - " + Translation.getCustomMessage(kraj.getKraj()),
								kraj.getRyczalt_doby_kom_miejskiej(), kraj.getWaluta(), kraj.getKurs_walutowy());
					}
				}
				// Przejazdy do dworca
				if (kraj.getRyczalt_przejazdy_do_z_dworca() != null
						&& kraj.getRyczalt_przejazdy_do_z_dworca() > 0) {
					dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja,
							Translation.getCustomMessage("ryczalt_przejazdy_dworzec") +" - " +  Translation.getCustomMessage(kraj.getKraj()),
							kraj.getRyczalt_przejazdy_do_z_dworca(), kraj.getWaluta(), kraj.getKurs_walutowy());
				}
			}
		}

		// Przejazdy do dworca
		if (!bSplitCountries && (delegacja.getRyczalt_za_przejazdy_do_z_dworca()
				!= null && delegacja.getRyczalt_za_przejazdy_do_z_dworca()>0)) {
			log.trace("Dodawanie ryczaltu za dojazdy z do dworca " + delegacja.getRyczalt_za_przejazdy_do_z_dworca());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_przejazdy_dworzec"),
					delegacja.getRyczalt_za_przejazdy_do_z_dworca(), waluta, 1.0);
		}

		// PL: Kilometrówka | EN: mileage allowance
		if(delegacja.getKilometrowka() != null && delegacja.getKilometrowka()>0) {
			log.trace("Dodawanie kilometrowki do tabeli kosztów " + delegacja.getKilometrowka());
			dodajWierszKosztow(wyczyszczona_tabela_kosztow, ids_tabeli_kosztow, mapping_kosztow, delegacja, Translation.getCustomMessage("ryczalt_dojazdy"),
					delegacja.getKilometrowka(), waluta, 1.0);
		}
	}

	/**
	 * Pads the columns, builds new rows into StringBuilder copies of the cleared columns, then
	 * writes the strings back into results.
	 */
	private void addRoutes(Map<String, Object> results, Map<String, String> mapping, String[] routesTableVariables, BusinessTrip trip, Map<String, Object> map) {
		// Synchronizacja liczby wartości w kazdej kolumnie
		synchroniseColumnsValuesNumber(results, routesTableVariables);

		// Kopia poprzednigo stanu
		Map<String, StringBuilder> newResults = copyPreviousResults(results);

		// Dodanie nowych wierszy tras
		addNewRoutesRows(newResults, mapping, routesTableVariables, trip, map);

		// Scalenie z dotychczasowymi wartościami
		updateResults(results, newResults);
	}

	/**
	 * Mandatory clearing of the summary table by trip number. It throws when the "nr_delegacji"
	 * mapping is missing or its variable is absent from the context.
	 */
	private Map<String, Object> clearSummaryTable(String id, Map<String,String>mapping_podsumowan, String[]identyfikatory_podsumowan, BusinessTrip delegacja, Map<String, Object> mapa) throws DMException, Exception {
		
		// Tabela podsumowań rozliczenia

		Map<String,String>warunek = new HashMap<>();
		String map_podsumowan_nr_delegacji = mapping_podsumowan.get("nr_delegacji");

		// Usunięcie wpisów z tabeli podsumowań po nr delegacji
		if(map_podsumowan_nr_delegacji !=null && !map_podsumowan_nr_delegacji.equals("")){

			// Sprawdzenie czy mapa procesu zawiera zmienną z która powiązany jest numer delegacji
			if(!mapa.containsKey(map_podsumowan_nr_delegacji)) {
				log.error("Brak "+map_podsumowan_nr_delegacji+" zmiennej w mapie procesu.");
				throw new DMException("settlement.saveToProcess.errorMsg.summaryTab.noIdOnProcessMap");
			}
			warunek.put(map_podsumowan_nr_delegacji,id);

			// Tabela podsumowań i usuwanie pod nr delegacji
			log.debug("Usuwa podsumowanie rozliczenia dla nr delegacji " + id);
			Map<String, Object> wyczyszczona_tabela_podsumowan = DynamicTableFunctions
					.deleteRecordsAllConditions(
							mapa,
							identyfikatory_podsumowan,
							warunek);

			sprawdzWyczyszczonaTabele(wyczyszczona_tabela_podsumowan, identyfikatory_podsumowan, mapping_podsumowan);
			return wyczyszczona_tabela_podsumowan;
		}
		else {
			throw new DMException("settlement.saveToProcess.errorMsg.noIdInSummaryTab");
		}
	}

	/**
	 * Leaves every column as "" when the cleared table is empty, has no trip-number column value,
	 * or has a trip-number value containing "null" in any letter case. Example: a trip-number
	 * column "null;null" clears all columns to "". After the second check the trip-number value is
	 * never null, because the identifiers always include the mapped columns.
	 */
	private void sprawdzWyczyszczonaTabele(Map<String, Object> tabela, String[] identyfikatory, Map<String, String> mapping) {

		// Sprawdza czy nie występuje błąd, w którym musi otrzymać nieistniejręce wartości z mapy
		if(tabela.isEmpty()) {
			for(int i = 0 ;i<identyfikatory.length;i++) {
				tabela.put(identyfikatory[i], "");
			}
		}

		if(tabela.get(mapping.get("nr_delegacji"))==null) {
			for(int i = 0 ;i<identyfikatory.length;i++) {
				tabela.put(identyfikatory[i], "");
			}
		}

		if(((String)tabela.get(mapping.get("nr_delegacji"))).toLowerCase().contains("null")) {
			for(int i = 0 ;i<identyfikatory.length;i++) {
				tabela.put(identyfikatory[i], "");
			}
		}
	}

	/**
	 * Adds one cost row. If any column already has content, ';' is first appended to every column,
	 * so all table columns advance together and unmapped columns get an empty cell. Example:
	 * description column "X" plus a new row "Y" becomes "X;Y". Every column value must already be
	 * a non-null string. The currency coefficient is always 1.0.
	 */
	private void dodajWierszKosztow(Map<String, Object> tabela, String[] identifykatoryKosztow,
			Map<String, String> mapping, BusinessTrip delegacja, String opis, Double kwota, String waluta, Double kurs_waluty)
			throws Exception {
		// Dodawanie pierwszego lub kolejnego wiersza

		if (hasAnyRow(tabela, identifykatoryKosztow)) {

			for(int i = 0 ;i<identifykatoryKosztow.length;i++) {
				String wartosc = (String) tabela.get(identifykatoryKosztow[i]);
				tabela.put(identifykatoryKosztow[i], wartosc.concat(";"));
				}
			}
			
		// Wypełnianie kolejnych kolumn
		// Dla każdej możliwej kolumny w mapowaniu

		// Nr delegacji
		String t_nr_delegacji_key = mapping.get("nr_delegacji");
		if(t_nr_delegacji_key !=null && !t_nr_delegacji_key.equals("")) {
			String t_nr_delegacji = (String) tabela.get(t_nr_delegacji_key);
			tabela.put(t_nr_delegacji_key, t_nr_delegacji.concat(delegacja.getNr_delegacji()));
		}

		// opis
		String t_opis_linii_key = mapping.get("opis_linii");
		if(t_opis_linii_key !=null && !t_opis_linii_key.equals("")) {
			String t_opis_linii = (String) tabela.get(t_opis_linii_key);
			tabela.put(t_opis_linii_key,t_opis_linii.concat(opis));
		}
		// Kwota
		String t_kwota_w_walucie_key = mapping.get("kwota_w_walucie");
		if(t_kwota_w_walucie_key !=null && !t_kwota_w_walucie_key.equals("")) {
			String t_kwota_w_walucie = (String) tabela.get(t_kwota_w_walucie_key);
			tabela.put(t_kwota_w_walucie_key, t_kwota_w_walucie.concat(Tools.toString(kwota)));
		}
		// Waluta
		String t_waluta_key = mapping.get("waluta");
		if(t_waluta_key !=null && !t_waluta_key.equals("")) {
			String t_waluta = (String) tabela.get(t_waluta_key);
			tabela.put(t_waluta_key, t_waluta.concat(waluta));
		}
		//Kurs waluty
		String kurs_waluty_key =  mapping.get("kurs_waluty");
		if(kurs_waluty_key !=null && !kurs_waluty_key.equals("")) {
			String t_kurs_waluty = (String) tabela.get(kurs_waluty_key);
			tabela.put(kurs_waluty_key, t_kurs_waluty.concat(Tools.formatKurs(kurs_waluty, false)));
		}
		//Współczynnik waluty
		String t_wspolczynnik_waluty_key = mapping.get("wspolczynnik_waluty");
		if(t_wspolczynnik_waluty_key !=null && !t_wspolczynnik_waluty_key.equals("")) {
			String t_wspolczynnik_waluty = (String) tabela.get(t_wspolczynnik_waluty_key);
			tabela.put(t_wspolczynnik_waluty_key, t_wspolczynnik_waluty.concat(Tools.toString(1.0)));
		}
	}

	/**
	 * An empty string counts as no rows. So for a table whose columns are all "", the first row is
	 * written without a leading ';'.
	 */
	private boolean hasAnyRow(Map<String, ?> tabela, String[] allTableVariables) {
		for(String column: allTableVariables) {
			if(tabela.get(column)!=null && tabela.get(column).toString().length() > 0 ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pad, copy, append and write-back sequence as addRoutes, applied to the spending rows.
	 */
	private void addSpendings(Map<String, Object> results, Map<String, String> mapping, String[] spendingsTableVariables, BusinessTrip trip, Map<String, Object> map) throws Exception {

		// Synchronizacja liczby wartości w kazdej kolumnie
		synchroniseColumnsValuesNumber(results, spendingsTableVariables);

		// Kopia poprzednigo stanu
		Map<String, StringBuilder> newResults = copyPreviousResults(results);

		// Dodanie nowych wierszy wydatków
		addNewSpendingsRows(newResults, mapping, spendingsTableVariables, trip, map);

		// Scalenie z dotychczasowymi wartościami
		updateResults(results, newResults);
	}

	/**
	 * Every value is turned into its string form, so entries must not be null.
	 */
	private Map<String, StringBuilder> copyPreviousResults(Map<String, Object> results) {
		Map<String, StringBuilder> newRows = new HashMap<>();
		results.forEach((k, v) -> newRows.put(k, new StringBuilder(results.get(k).toString())));
		return newRows;
	}

	/**
	 * Pads shorter columns with ';' up to the largest cell count. An empty column needs one
	 * separator fewer, because "" already stands for one cell once separators follow. Example with
	 * a maximum of 3: "a;b" gets one ';' and becomes "a;b;"; "" gets two and becomes ";;". Columns
	 * with a null value are left alone.
	 */
	private void synchroniseColumnsValuesNumber(Map<String, Object> tabela, String[] allTableVariables) {

		int maxColumnsValuesCount = 0;
		int columnValueCount = 0;
		for(String column: allTableVariables) {
			if(tabela.get(column) != null) {
				columnValueCount = countColumnValues(tabela.get(column).toString());
				if(columnValueCount > maxColumnsValuesCount){
					maxColumnsValuesCount = columnValueCount;
				}
			}
		}

		for(String column: allTableVariables) {
			if(tabela.get(column) != null) {
				String columnValue = tabela.get(column).toString();
				columnValueCount = countColumnValues(columnValue);

				int missedColumnValuesNumber = maxColumnsValuesCount - columnValueCount;
				if(missedColumnValuesNumber > 0) {
					missedColumnValuesNumber = columnValueCount > 0 ? missedColumnValuesNumber : missedColumnValuesNumber - 1;
					String valuesToAdd = getEmptyColValues(missedColumnValuesNumber);
					tabela.put(column, columnValue.concat(valuesToAdd));
				}
			}
		}
	}

	/**
	 * Counts cells as separators plus one, except that an empty string has 0. Examples: "a;b"
	 * gives 2, ";" gives 2, "" gives 0.
	 */
	private int countColumnValues(String columnValue) {
		int count = StringUtils.countMatches(columnValue, ";");
		return columnValue.length() > 0 ? count+1 : count;
	}

	private void addNewSpendingsRows(Map<String, StringBuilder> newResults, Map<String, String> mapping, String[] spendingsTableVariables, BusinessTrip trip, Map<String, Object> map) {
		// Dodanie kolejnego wiersza do wydatków
		String addString = hasAnyRow(newResults, spendingsTableVariables) ? ";" : "";

		String tripId = trip.getNr_delegacji();
		// Columns not named in the mapping are not built from the trip. Their old values are
		// looked up by spending id in the original context, so values entered on the form are
		// carried into the rebuilt row.
		List<String> otherSpendingParameters = Arrays.stream(spendingsTableVariables)
				.filter(var -> !mapping.containsValue(var))
				.toList();
		String spendingProcessVariableName = mapping.get("wydatek_id");
		Map<String, Map<String, String>> otherParametersForSpendingRowId = getOtherParametersMapForRowId(map, otherSpendingParameters, spendingProcessVariableName);
		for(BusinessTripSpendings spending:  trip.getWydatki()) {
			Map<String, String> rowToAdd = buildNewSpendingRow(mapping, tripId, spending);
			addNewRow(newResults, rowToAdd, addString, otherParametersForSpendingRowId, spendingProcessVariableName);
			addString = ";";
		}
	}

	/**
	 * Mirrors addNewSpendingsRows. The row id is the variable mapped to "lp", and the rows come
	 * from the trip's route list.
	 */
	private void addNewRoutesRows(Map<String, StringBuilder> newResults, Map<String, String> mapping, String[] routesTableVariables, BusinessTrip trip, Map<String, Object> map) {
		String tripId = trip.getNr_delegacji();
		String addString = hasAnyRow(newResults, routesTableVariables) ? ";" : "";
		String routesProcessVariableName = mapping.get("lp");
		List<String> otherRoutesParameters = Arrays.stream(routesTableVariables)
				.filter(var -> !mapping.containsValue(var))
				.toList();
		Map<String, Map<String, String>> otherParametersForRoutesRowId = getOtherParametersMapForRowId(map, otherRoutesParameters, routesProcessVariableName);
		for(BusinessTripRoute route:  trip.getTrasa()) {
			Map<String, String> rowToAdd = buildNewRouteRow(mapping, tripId, route);
			addNewRow(newResults, rowToAdd, addString, otherParametersForRoutesRowId, routesProcessVariableName);
			addString = ";";
		}
	}

	/**
	 * Builds row id → (column → value) from the context. It returns an empty map when the id
	 * variable is absent. Ids are split without keeping trailing empties, while column values keep
	 * them, and a column whose cell count differs from the id count is skipped. Example: ids "7;9"
	 * and X "a;b" gives {7:{X:a}, 9:{X:b}}, while ids "7;" and X "a;" gives 1 id against 2 cells,
	 * so X is skipped. A repeated id keeps the later values.
	 */
	private Map<String, Map<String, String>> getOtherParametersMapForRowId(Map<String, Object> map, List<String> tableVariables, String rowIdProcessVariableName) {
		Map<String, Map<String, String>> rowMap = new LinkedHashMap<>();
		if (!map.containsKey(rowIdProcessVariableName)) {
			return rowMap;
		}
		String[] ids = map.get(rowIdProcessVariableName).toString().split(";");
		for (String id : ids) {
			rowMap.put(id, new LinkedHashMap<>());
		}
		for (String key : tableVariables) {
			if (map.containsKey(key)) {
				String[] values = map.get(key).toString().split(";", -1);
				if (values.length != ids.length) {
					continue;
				}
				for (int i = 0; i < ids.length; i++) {
					rowMap.get(ids[i]).put(key, values[i]);
				}
			}
		}
		return rowMap;
	}

	/**
	 * Returns diff ';' characters, or "" when diff is zero or negative.
	 */
	private String getEmptyColValues(int diff){
		String result = "";
		for (int i = 1; i <= diff; i++){
			result += ";";
		}
		return result;
	}

	/**
	 * Keys each cell by context variable name, which is the mapping value. Two fields mapped to
	 * one variable make toMap throw IllegalStateException, and a null cell value makes it throw
	 * NullPointerException. Optional fields go through returnEmptyIfNull; the others must be
	 * non-null.
	 */
	private Map<String, String> buildNewSpendingRow(Map<String, String> mapping, String tripId, BusinessTripSpendings spending) {
		return mapping.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, e -> buildSpendingsValue(e.getKey(), tripId, spending)));
	}

	private Map<String, String> buildNewRouteRow(Map<String, String> mapping, String tripId, BusinessTripRoute route) {
		return mapping.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getValue, e -> buildRouteValue(e.getKey(), tripId, route)));
	}

	/**
	 * Logical field keys not listed here produce an empty cell.
	 */
	private String buildSpendingsValue(String spendingsValueKey, String tripId, BusinessTripSpendings spending) {
		switch (spendingsValueKey) {
			case "nr_delegacji":
				return tripId;
			case "wydatek_id":
				return spending.getId().toString();
			case "nazwa_wydatku":
				return spending.getNazwa_wydatku();
			case "rodzaj_wydatku":
				return Tools.returnEmptyIfNull(spending.getRodzaj_wydatku());
			case "paymentMethod":
				return Tools.returnEmptyIfNull(spending.getPaymentMethod());
			case "documentType":
				return Tools.returnEmptyIfNull(spending.getDocumentType());
			case "koszt":
				return Tools.toString(spending.getKoszt());
			case "waluta":
				return spending.getWaluta();
			case "data":
				return spending.getData();
			case "kurs_waluty":
				return Tools.formatKurs(spending.getKurs(), false);
			case "wspolczynnik_waluty":
				return Tools.toString(1.0);
		}
		return "";
	}
	/**
	 * Unlisted keys, "lp" among them, produce an empty cell.
	 */
	private String buildRouteValue(String routeValueKey, String tripId, BusinessTripRoute route) {
		switch (routeValueKey) {
			case "nr_delegacji":
				return tripId;
			case "departure_country":
				return Tools.returnEmptyIfNull(route.getWyjazd_kraj());
			case "departure_city":
				return Tools.returnEmptyIfNull(route.getWyjazd_miejscowosc());
			case "departure_date":
				return route.getWyjazd_data();
			case "departure_time":
				return route.getWyjazd_godzina();
			case "arrival_country":
				return Tools.returnEmptyIfNull(route.getPrzyjazd_kraj());
			case "arrival_city":
				return Tools.returnEmptyIfNull(route.getPrzyjazd_miejscowosc());
			case "arrival_date":
				return route.getPrzyjazd_data();
			case "arrival_time":
				return route.getPrzyjazd_godzina();
			case "means_of_transport":
				return Tools.returnEmptyIfNull(route.getSrodek_transportu());
			case "distance_traveled":
				return Tools.toString(route.getKm());
			case "date_crossing_border":
				return Tools.returnEmptyIfNull(route.getData_przekroczenia_granicy());
			case "time_crossing_border":
				return Tools.returnEmptyIfNull(route.getGodzina_przekroczenia_granicy());
		}
			return "";
	}

	/**
	 * Appends the built row, then the carried-over extra columns found under this row's id value.
	 * When no previous row has that id, nothing is appended to those extra columns for this row.
	 */
	private void addNewRow(Map<String, StringBuilder> newRows, Map<String, String> rowToAdd, String addString, Map<String, Map<String, String>> otherParametersForRowId, String processVariableName) {
		appendRow(newRows, rowToAdd, addString);
		if(CollectionUtils.isEmpty(otherParametersForRowId)){
			return;
		}

		Map<String, String> otherParameters = otherParametersForRowId.get(rowToAdd.get(processVariableName));
		appendRow(newRows, otherParameters, addString);
	}

	/**
	 * Each column named in source must already exist in newRows, because its builder is appended
	 * to directly.
	 */
	private void appendRow(Map<String, StringBuilder> newRows, Map<String, String> source, String addString) {
		if(source == null || source.isEmpty()){
			return;
		}
		source.forEach((k, v) -> newRows.get(k).append(addString)
				.append(v));
	}

	/**
	 * Overwrites each column in results with the rebuilt string.
	 */
	private void updateResults(Map<String, Object> results, Map<String, StringBuilder> newResults) {
		newResults.forEach((k, v) -> results.put(k, v.toString()));
	}

	/**
	 * Appends one summary row per call. Departure fields come from the first route point and
	 * arrival fields from the last, in the route collection's iteration order. With no route
	 * points, those six columns get no value for this row.
	 */
	private void addSummary(Map<String, Object> tabela, Map<String,String>mapping, String[] allTableVariables, BusinessTrip delegacja, String delegationNr, String domesticCountryName) throws Exception {
		// Dodawanie pierwszego lub kolejnego wiersza
		if (hasAnyRow(tabela, allTableVariables)) {
			log.debug("Dodawanie kolejnego wiersza");

			for(int i = 0 ;i<allTableVariables.length;i++) {
				String wartosc = (String) tabela.get(allTableVariables[i]);
				tabela.put(allTableVariables[i], wartosc.concat(";"));
			}
		}

		// Wypełnianie kolejnych kolumn
		// Dla każdej możliwej komórki w mapowaniu

		// Miejsce i czas podróży

		if (!delegacja.getTrasa().isEmpty()) {

			// Początkowy punkt
			BusinessTripRoute beginingPoint = null;

			// Końcowy punkt
			BusinessTripRoute finishPoint = new BusinessTripRoute();

			// Pobranie pierwszego i ostatniego punktu trasy
			for (BusinessTripRoute routePoint : delegacja.getTrasa()) {

				// Sprawdzenie czy jest to początek
				if (beginingPoint == null) {

					beginingPoint = routePoint;
				}

				finishPoint = routePoint;
			}

			// Miejsce wyjazdu
			String t_miejsce_wyjazdu_key = mapping.get("wyjazd_miejscowosc");
			if(t_miejsce_wyjazdu_key !=null && !t_miejsce_wyjazdu_key.equals("")) {
				String t_miejsce_wyjazdu = (String) tabela.get(t_miejsce_wyjazdu_key);
				tabela.put(t_miejsce_wyjazdu_key, t_miejsce_wyjazdu.concat(beginingPoint.getWyjazd_miejscowosc()));
			}

			// Data wyjazdu
			String t_wyjazd_data_key = mapping.get("wyjazd_data");
			if (t_wyjazd_data_key !=null && !t_wyjazd_data_key.equals("")) {
				String t_data_od = (String) tabela.get(t_wyjazd_data_key);
				tabela.put(t_wyjazd_data_key,t_data_od.concat(beginingPoint.getWyjazd_data()));
			}

			// Godzina wyjazdu
			String t_wyjazd_godzina_key = mapping.get("wyjazd_godzina");
			if (t_wyjazd_godzina_key !=null && !t_wyjazd_godzina_key.equals("")) {
				String t_godz_od = (String) tabela.get(t_wyjazd_godzina_key);
				tabela.put(t_wyjazd_godzina_key,t_godz_od.concat(beginingPoint.getWyjazd_godzina()));
			}

			// Miejsce przyjazdu
			String t_przyjazd_miejscowosc_key = mapping.get("przyjazd_miejscowosc");
			if(t_przyjazd_miejscowosc_key !=null && !t_przyjazd_miejscowosc_key.equals("")) {
				String t_miejsce_przyjazdu = (String) tabela.get(t_przyjazd_miejscowosc_key);
				tabela.put(t_przyjazd_miejscowosc_key, t_miejsce_przyjazdu.concat(finishPoint.getPrzyjazd_miejscowosc()));			}

			// Data przyjazdu
			String t_przyjazd_data_key = mapping.get("przyjazd_data");
			if (t_przyjazd_data_key !=null && !t_przyjazd_data_key.equals("")) {
				String t_data_do = (String) tabela.get(t_przyjazd_data_key);
				tabela.put(t_przyjazd_data_key,t_data_do.concat(finishPoint.getPrzyjazd_data()));
			}

			// Godzina przyjazdu
			String t_przyjazd_godzina_key = mapping.get("przyjazd_godzina");
			if (t_przyjazd_godzina_key !=null && !t_przyjazd_godzina_key.equals("")) {
				String t_godz_do = (String) tabela.get(t_przyjazd_godzina_key);
				tabela.put(t_przyjazd_godzina_key,t_godz_do.concat(finishPoint.getPrzyjazd_godzina()));
			}
		}
		// Miasto docelowe
		String t_miasto_docelowe_key = mapping.get("miasto_docelowe");
		if(t_miasto_docelowe_key !=null && !t_miasto_docelowe_key.equals("")) {
			String t_miasto_docelowe = (String) tabela.get(t_miasto_docelowe_key);
			tabela.put(t_miasto_docelowe_key, t_miasto_docelowe.concat(delegacja.getMiasto_docelowe()));
		}

		// Nr delegacji
		String t_nr_delegacji_key = mapping.get("nr_delegacji");
		if (t_nr_delegacji_key !=null && !t_nr_delegacji_key.equals("")) {
			String t_nr_del = (String) tabela.get(t_nr_delegacji_key);
			tabela.put(t_nr_delegacji_key,t_nr_del.concat(delegacja.getNr_delegacji()));
		}
		
		// Kraj delegacji
		String t_kraj_delegacji_key = mapping.get("kraj_delegacji");
		if (t_kraj_delegacji_key !=null && !t_kraj_delegacji_key.equals("")) {
			String t_kraj = (String) tabela.get(t_kraj_delegacji_key);
			tabela.put(t_kraj_delegacji_key,t_kraj.concat(delegacja.getKraje_docelowe()));
		}

		// Środek transportu
		String t_srodek_transportu_key = mapping.get("srodek_transportu");
		if (t_srodek_transportu_key !=null && !t_srodek_transportu_key.equals("")) {
			String t_srodek_transportu = (String) tabela.get(t_srodek_transportu_key);
			tabela.put(t_srodek_transportu_key,t_srodek_transportu.concat(delegacja.getSr_lokomocji()));
		}

		// Nr rejestracyjny
		String t_nr_rejestracyjny_key = mapping.get("nr_rejestracyjny");
		if (t_nr_rejestracyjny_key !=null && !t_nr_rejestracyjny_key.equals("")) {
			String t_nr_rejestracyjny = (String) tabela.get(t_nr_rejestracyjny_key);
			tabela.put(t_nr_rejestracyjny_key,t_nr_rejestracyjny.concat(delegacja.getNr_rejestracyjny()));
		}

		// Ilość dni w delegacji
		String t_dni_w_delegacji_key = mapping.get("suma_dni_w_delegacji");
		if (t_dni_w_delegacji_key !=null && !t_dni_w_delegacji_key.equals("")) {
			String t_dni_del = (String) tabela.get(t_dni_w_delegacji_key);
			// Days are minutes divided by 1440. Example: 2160 minutes gives 1.5.
			tabela.put(t_dni_w_delegacji_key,t_dni_del.concat(Tools.toString((double)delegacja.getMinuty_w_delegacji()/1440)));
		}

		// Cel delegacji
		String t_cel_delegacji_key = mapping.get("cel_delegacji");
		if (t_cel_delegacji_key !=null && !t_cel_delegacji_key.equals("")) {
			String t_cel_delegacji = (String) tabela.get(t_cel_delegacji_key);
			tabela.put(t_cel_delegacji_key,t_cel_delegacji.concat(delegacja.getCel_delegacji()));
		}


		//Suma ilości godzin w delegacji
		String t_suma_ilosci_godzin_w_delegacji_key = mapping.get("suma_ilosci_godzin_w_delegacji");
		if (t_suma_ilosci_godzin_w_delegacji_key!= null && !t_suma_ilosci_godzin_w_delegacji_key.equals("")) {
			String t_suma_ilosci_godzin_w_delegacji = (String) tabela.get(t_suma_ilosci_godzin_w_delegacji_key);
			// Hours are minutes divided by 60. Example: 2160 minutes gives 36.
			tabela.put(t_suma_ilosci_godzin_w_delegacji_key,
			t_suma_ilosci_godzin_w_delegacji.concat(Tools.toString((double) delegacja.getMinuty_w_delegacji() / 60)));
		}



		// Sumaryczna ilość deklarowanych niezapewnionych porcji komunikacji miejskiej
		String t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej_key = mapping.get("suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej");
		if (t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej_key !=null && !t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej = (String) tabela.get(t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej_key);
			tabela.put(t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej_key,t_suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej")));
		}

		// Sumaryczna ilość deklarowanych niezapewnionych noclegow
		String t_suma_ilosci_niezapewnionych_noclegow_key = mapping.get("suma_ilosci_niezapewnionych_noclegow");
		if (t_suma_ilosci_niezapewnionych_noclegow_key !=null && !t_suma_ilosci_niezapewnionych_noclegow_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_noclegow = (String) tabela.get(t_suma_ilosci_niezapewnionych_noclegow_key);
			tabela.put(t_suma_ilosci_niezapewnionych_noclegow_key,t_suma_ilosci_niezapewnionych_noclegow.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_noclegow")));
		}

		// Sumaryczna ilość deklarowanych niezapewnionych sniadan
		String t_suma_ilosci_niezapewnionych_sniadan_key = mapping.get("suma_ilosci_niezapewnionych_sniadan");
		if (t_suma_ilosci_niezapewnionych_sniadan_key !=null && !t_suma_ilosci_niezapewnionych_sniadan_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_sniadan = (String) tabela.get(t_suma_ilosci_niezapewnionych_sniadan_key);
			tabela.put(t_suma_ilosci_niezapewnionych_sniadan_key,t_suma_ilosci_niezapewnionych_sniadan.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_sniadan")));
		}

		// Sumaryczna ilość deklarowanych niezapewnionych obiadów
		String t_suma_ilosci_niezapewnionych_obiadow_key = mapping.get("suma_ilosci_niezapewnionych_obiadow");
		if (t_suma_ilosci_niezapewnionych_obiadow_key !=null && !t_suma_ilosci_niezapewnionych_obiadow_key.equals("")) {
			String t_t_suma_ilosci_niezapewnionych_obiadow = (String) tabela.get(t_suma_ilosci_niezapewnionych_obiadow_key);
			tabela.put(t_suma_ilosci_niezapewnionych_obiadow_key,t_t_suma_ilosci_niezapewnionych_obiadow.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_obiadow")));
		}

		// Sumaryczna ilość deklarowanych w kwocie diety jako całodobowe wyżywienie - ZAPEWNIONE
		String t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie_key = mapping.get("suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie");
		if (t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie_key !=null && !t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie_key.equals("")) {
			String t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie = (String) tabela.get(t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie_key);
			tabela.put(t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie_key,t_suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie")));
		}
		// Sumaryczna ilość deklarowanych w kwocie diety jako całodobowe wyżywienie - NIEZAPEWNIONE
		String t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie_key = mapping.get("suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie");
		if (t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie_key !=null && !t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie = (String) tabela.get(t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie_key);
			tabela.put(t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie_key,t_suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie")));
		}

		// Sumaryczna ilość deklarowanych niezapewnionych kolacji
		String t_suma_ilosci_niezapewnionych_kolacji_key = mapping.get("suma_ilosci_niezapewnionych_kolacji");
		if (t_suma_ilosci_niezapewnionych_kolacji_key !=null && !t_suma_ilosci_niezapewnionych_kolacji_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_kolacji = (String) tabela.get(t_suma_ilosci_niezapewnionych_kolacji_key);
			tabela.put(t_suma_ilosci_niezapewnionych_kolacji_key,t_suma_ilosci_niezapewnionych_kolacji.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_kolacji")));
		}

		//Sumaryczna ilość deklarowanych niezapewnionych przejazdów do i z dworca
		String t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca_key = mapping.get("suma_ilosci_niezapewnionych_przejazdow_do_z_dworca");
		if (t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca_key !=null && !t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca_key.equals("")) {
			String t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca = (String) tabela.get(t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca_key);
			tabela.put(t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca_key,t_suma_ilosci_niezapewnionych_przejazdow_do_z_dworca.concat(sumaZTabeliKrajowDocelowych(delegacja.getIlosci(), "suma_ilosci_niezapewnionych_przejazdow_do_z_dworca")));
		}

		//Suma deklarowanych ilości diet krajowych
		String t_suma_ilosci_diet_kraj = mapping.get("suma_ilosci_diet_kraj");
		if (t_suma_ilosci_diet_kraj !=null && !t_suma_ilosci_diet_kraj.equals("")) {
			double ilosci_diet= 0;

			// Takes only the first country entry matching the domestic name, case-insensitively.
			for(BusinessTripQuantities k : delegacja.getIlosci()) {
				if(k.getKraj().equalsIgnoreCase(domesticCountryName)) {
					ilosci_diet += k.getIlosc_diet();
					break;
				}
			}
			String previousValue = (String) tabela.get(t_suma_ilosci_diet_kraj);
			tabela.put(t_suma_ilosci_diet_kraj,previousValue.concat(Tools.toString(ilosci_diet)));
		}

		//Suma deklarowanych ilości diet zagranicznych
		String t_suma_ilosci_diet_zagranica = mapping.get("suma_ilosci_diet_zagranica");
		if (t_suma_ilosci_diet_zagranica !=null && !t_suma_ilosci_diet_zagranica.equals("")) {
			long suma_ilosci_diet= 0;

			// Sums in hundredths to limit floating error. Example: 1.5 and 2.25 give 150 + 225 =
			// 375, written as 3.75.
			for(BusinessTripQuantities k : delegacja.getIlosci()) {
				if(!k.getKraj().equalsIgnoreCase(domesticCountryName)) {
					suma_ilosci_diet += Math.round(k.getIlosc_diet() * 100);
				}
			}
			String previousValue = (String) tabela.get(t_suma_ilosci_diet_zagranica);
			tabela.put(t_suma_ilosci_diet_zagranica,previousValue.concat(
					Tools.toString((double)Math.round(suma_ilosci_diet)/100)));
		}

		// Sprawdzenie widoczności tabeli wydatków
		ActionConf actionConfForSummary = Configuration.getActionConf(delegationNr);
		// The spending total, rounded to two decimals, is written only when the spending table is
		// visible.
		if (actionConfForSummary != null && actionConfForSummary.getOtherParams() != null) {
			if(actionConfForSummary.getOtherParams().getIsSpendingTableVisible()) {
				//  Sumaryczna suma wydatków do zwrotu
				String t_suma_wydatkow = mapping.get("suma_wydatkow");
				if (t_suma_wydatkow !=null && !t_suma_wydatkow.equals("")) {
					String previousValue = (String) tabela.get(t_suma_wydatkow);
					long suma_ilosci_wydatkow= 0;
					suma_ilosci_wydatkow += Math.round(delegacja.getSuma_wydatki() * 100);
					tabela.put(t_suma_wydatkow,previousValue.concat(
							Tools.toString((double)Math.round(suma_ilosci_wydatkow)/100)));
				}
			}
		}

	}

	/**
	 * Scales each country's quantity by 10, rounds it, sums the results, then divides by 10 in
	 * long arithmetic, which truncates to whole units. Example: 1.5 and 2.6 give 15 + 26 = 41, and
	 * 41 / 10 = 4. For full-board days each country adds 10 (one day): "tak" counts as provided,
	 * while null or "nie" counts as not provided. An unknown type returns "" at the first country.
	 * An empty set returns the formatted 0.
	 */
	private String sumaZTabeliKrajowDocelowych(Set<BusinessTripQuantities> kraje_docelowe, String typ) throws Exception {

		long suma = 0;

		for(BusinessTripQuantities kraj:kraje_docelowe) {
			long do_dodania =0;

			if(typ.equals("suma_ilosci_niezapewnionych_dob_komunikacji_miejskiej")) {
				do_dodania = Math.round(kraj.getNiezapewnione_doby_komunikacji_miejskiej()*10);
			} else if(typ.equals("suma_ilosci_niezapewnionych_noclegow")) {
				do_dodania = Math.round(kraj.getNiezapewnione_noclegi()*10);
			} else if(typ.equals("suma_ilosci_niezapewnionych_przejazdow_do_z_dworca")) {
				do_dodania = Math.round(kraj.getNiezapewnione_przejazdy_do_z_dworca()*10);
			} else if(typ.equals("suma_ilosci_niezapewnionych_sniadan")) {
				do_dodania = Math.round(kraj.getZapewnione_sniadania()*10);
			} else if(typ.equals("suma_ilosci_niezapewnionych_obiadow")) {		
				do_dodania = Math.round(kraj.getZapewnione_obiady()*10);
			} else if(typ.equals("suma_ilosci_zapewnionych_dob_calodobowe_wyzywienie")) {
				if(kraj.getCalodobowe_wyzywienie() != null && kraj.getCalodobowe_wyzywienie().equalsIgnoreCase("tak")) {
					do_dodania = 10;
				}
			}else if(typ.equals("suma_ilosci_niezapewnionych_dob_calodobowe_wyzywienie")) {
				if(kraj.getCalodobowe_wyzywienie() == null || kraj.getCalodobowe_wyzywienie().equalsIgnoreCase("nie")) {
					do_dodania = 10;
				}
			} else if(typ.equals("suma_ilosci_niezapewnionych_kolacji")) {
				do_dodania = Math.round(kraj.getZapewnione_kolacje()*10);
			}else {
				return "";
			}

			suma += do_dodania;
		}

		return Tools.toString(Math.floor(suma/10));
	}

	/**
	 * Values from later tables win on shared keys, in the order summary, costs, routes, spendings.
	 * Null tables are skipped, and all values become strings.
	 */
	private Map<String, Object> mergeTablesAndRemoveDuplicates(Map<String, Object> mapa, Map<String, Object> wyczyszczona_tabela_podsumowan, Map<String, Object> wyczyszczona_tabela_kosztow, Map<String, Object> wyczyszczona_tabela_wydatkow, Map<String, Object> wyczyszczona_tabela_tras) throws Exception {
		Map<String, String> all_tables= new HashMap<>();

		if (wyczyszczona_tabela_podsumowan != null) {
			wyczyszczona_tabela_podsumowan.forEach((k, v) -> all_tables.put(k, v.toString()));
		}
		if (wyczyszczona_tabela_kosztow != null) {
			wyczyszczona_tabela_kosztow.forEach((k, v) -> all_tables.put(k, v.toString()));
		}
		if (wyczyszczona_tabela_tras != null) {
			wyczyszczona_tabela_tras.forEach((k, v) -> all_tables.put(k, v.toString()));
		}
		if (wyczyszczona_tabela_wydatkow != null) {
			wyczyszczona_tabela_wydatkow.forEach((k, v) -> all_tables.put(k, v.toString()));
		}

		// Wstawia dane ze wszystkich tabel. Jeśli jakieś nie istnieją w aktualnej mapie, zostaną do niej dopisane.
		Map<String,Object> result = new HashMap<>();
		result.putAll(all_tables);

		return result;
	}

	/**
	 * Resolves the settlement country the same way settleAndSaveBusinessTrip does: the request
	 * value first, then the configuration. The factory picks the service by type and country, and
	 * the trip the service returns is used from here on.
	 */
	private BusinessTrip settle(BusinessTrip delegacja, BusinessTripDto settleRequest, Map<String, Object> resp) throws Exception {

		Map<String, String> data = new HashMap<>();

		// Pobranie kodu settlementCountry z konfiguracji
		String delegationNr = settleRequest.getBaseData().getNr_delegacji();
		ActionConf actionConfForSettle = Configuration.getActionConf(delegationNr);
		SettlementCountry settlementCountry = settleRequest.getSettlementCountry() != null
				? settleRequest.getSettlementCountry()
				: (actionConfForSettle != null && actionConfForSettle.getOtherParams() != null
						? actionConfForSettle.getOtherParams().getSettlementCountry()
						: null);

		log.debug("Używany kod kraju prawa: {}", settlementCountry);

		// Rozliczenie
		SettlementService settlementService = settlementServiceFactory.getSettlementService(settleRequest.getType(), settlementCountry);
		delegacja = settlementService.settle(delegacja, settleRequest, settlementCountry);

		// Przekazanie podsumowań w odpowiedzi

		data.put("dieta_zagranica", String.valueOf(delegacja.getDieta_zagranica()));
		data.put("ryczalt_srodki_miejskie_zagranica", String.valueOf(delegacja.getRyczalt_srodki_miejskie_zagranica()));
		data.put("ryczalt_noclegi_zagranica", String.valueOf(delegacja.getRyczalt_noclegi_zagranica()));
		data.put("niezapewnione_przejazdy_do_z_dworca", String.valueOf(delegacja.getRyczalt_za_przejazdy_do_z_dworca()));

		data.put("dieta_kraj", String.valueOf(delegacja.getDieta_kraj()));
		data.put("ryczalt_srodki_miejskie_kraj", String.valueOf(delegacja.getRyczalt_srodki_miejskie_kraj()));
		data.put("ryczalt_noclegi_kraj", String.valueOf(delegacja.getRyczalt_noclegi_kraj()));
		data.put("kilometrowka", String.valueOf(delegacja.getKilometrowka()));

		data.put("daty_zgodne_z_wnioskiem", String.valueOf(delegacja.getDaty_zgodne_z_wnioskiem()));

		data.put("suma_wydatki", String.valueOf(delegacja.getSuma_wydatki()));
		data.put("minuty_w_delegacji", String.valueOf(delegacja.getMinuty_w_delegacji()));

		resp.put("data", data);

		return delegacja;
	}

	/**
	 * Stop time is taken now, so the duration is measured from the given start.
	 */
	private void logAudit(AuditTypes type, boolean success, Map<String, Object> auditParams, Date start) {
		ManualAuditBuilder.getInstance().type(type.getValue()).username(userContext.userName()).success(success)
				.params(auditParams).started(start).stopped(new Date()).build().log();
	}

	/**
	 * Takes the first value of the "actionConf" form field as JSON; a missing field makes toString
	 * throw NullPointerException. Dates are parsed as yyyy-MM-dd.
	 */
	private ActionConfDto convertParams(MultiValueMap<String, Object> actionConf) {
		String sParams = actionConf.getFirst("actionConf").toString();
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
		return gson.fromJson(sParams, ActionConfDto.class);
	}
}
