/*
 * Holds every user-facing text as an entry carrying a Russian and an English string. I18n.string
 * selects one of the two by AppLanguage. When call arguments are given, it passes the selected
 * string to String.format with that language's locale; with none, it returns the string untouched.
 * Both strings of an entry must therefore hold the same placeholders in the same order, because
 * either can be chosen at run time with the same argument list. Callers refer to entries by
 * constant through t or I18n.deviceString, so renaming an entry breaks every call site at compile
 * time rather than at run time.
 */
package com.garvimex

/**
 * User-facing texts in Russian and English. Entries ending in _FMT (and a few others) take
 * format arguments (%s, %d) that I18n.string fills in.
 */
enum class TrKey(val ru: String, val en: String) {
    /**
     * Entries without placeholders come back unchanged from I18n.string when no arguments are
     * passed; passing arguments anyway still works, as String.format ignores surplus arguments.
     */
    BUTTON_LOAD_FROM_DEVICE("Загрузить с прибора", "Load from device"),
    COMMON_MAXIMUM("Максимум", "Maximum"),
    COMMON_MINIMUM("Минимум", "Minimum"),
    COMMON_RESET("Сбросить", "Reset"),
    COMMON_SAVE("Сохранить", "Save"),
    COMMON_SAVED_OK("Сохранено", "Saved"),
    COMMON_WRITE("Записать", "Write"),

    CONFIG_AUDIT_DEVICE_LABEL("Прибор", "Device"),
    CONFIG_AUDIT_INTERVAL_LABEL("Интервал", "Interval"),
    CONFIG_AUDIT_NAME_LABEL("Имя", "Name"),
    /**
     * The "10 с" and "10 s" are plain text here, not a placeholder, so changing the blink period
     * means editing both strings.
     */
    CONFIG_BLINKING_10S("Мигание индикатора (10 с)", "LED blinking (10 s)"),
    CONFIG_BLINKING_TOOLTIP(
        "Индикатор прибора мигает каждые 10 секунд, пока идёт запись.",
        "The device LED blinks every 10 seconds while recording."
    ),
    CONFIG_CLEAR_SESSIONS_FAILED("Не удалось очистить сессии прибора", "Failed to clear the device sessions"),
    /**
     * Takes one integral argument for %d: t(CONFIG_CLOCK_SKEW_TEXT_FMT, 42) gives "...differs from
     * the computer clock by 42 s...". An Int or Long works, while a Double or String makes
     * String.format throw IllegalFormatConversionException.
     */
    CONFIG_CLOCK_SKEW_TEXT_FMT(
        "Часы прибора расходятся с часами компьютера на %d с. Синхронизировать время перед записью конфигурации?",
        "The device clock differs from the computer clock by %d s. Synchronize the time before writing the configuration?"
    ),
    CONFIG_CLOCK_SKEW_TITLE("Расхождение времени", "Clock difference"),
    CONFIG_CUSTOM_INTERVAL("Другой интервал…", "Custom interval…"),
    CONFIG_DAILY_CYCLE("Суточный цикл", "Daily cycle"),
    CONFIG_DAILY_CYCLE_TOOLTIP(
        "Прибор повторяет запись в одно и то же время каждые сутки.",
        "The device repeats recording at the same time every day."
    ),
    CONFIG_DEVICE_NAME("Имя прибора", "Device name"),
    /**
     * No placeholder, so the text cannot say which interval was chosen; adding one would require
     * every caller to pass an argument.
     */
    CONFIG_INTERVAL_CHANGED_TEXT(
        "Интервал записи изменён. Перед записью новой конфигурации сессии на приборе будут удалены. Продолжить?",
        "The recording interval has changed. The sessions on the device will be erased before the new configuration is written. Continue?"
    ),
    CONFIG_INTERVAL_CHANGED_TITLE("Интервал изменён", "Interval changed"),
    CONFIG_LEAVE_AS_IS("Оставить как есть", "Leave as is"),
    /**
     * Russian uses «» quotes and English escaped double quotes; the backslashes are Kotlin
     * escapes, so the shown text contains plain quote marks.
     */
    CONFIG_NAME_HASH_BLOCKED(
        "Имя прибора содержит недопустимый символ «#»",
        "The device name contains the forbidden character \"#\""
    ),
    CONFIG_NAME_TOO_LONG("Имя прибора слишком длинное", "The device name is too long"),
    CONFIG_NO_TEMPLATES("Нет сохранённых шаблонов", "No saved templates"),
    CONFIG_PREVIOUS_APPLIED("Применена конфигурация предыдущего прибора", "Previous device configuration applied"),
    CONFIG_RECORDING_INTERVAL("Интервал записи", "Recording interval"),
    CONFIG_RECORD_TYPE("Режим записи", "Recording mode"),
    CONFIG_SAVE_TEMPLATE("Сохранить шаблон", "Save template"),
    CONFIG_SAVE_TO_FILE("Сохранить в файл", "Save to file"),
    CONFIG_SECTION_TITLE("Конфигурация прибора", "Device configuration"),
    CONFIG_START_DELAY_MIN("Задержка старта, мин", "Start delay, min"),
    CONFIG_START_LABEL("Старт", "Start"),
    CONFIG_START_TYPE("Способ запуска", "Start type"),
    CONFIG_STOP_LABEL("Стоп", "Stop"),
    CONFIG_TEMPLATE_APPLIED("Шаблон применён", "Template applied"),
    CONFIG_TEMPLATE_APPLIED_SHORTENED(
        "Шаблон применён, имя прибора сокращено",
        "Template applied, the device name was shortened"
    ),
    CONFIG_TEMPLATE_AUDIT_LABEL("Шаблон конфигурации", "Configuration template"),
    /**
     * The %s receives the template name. Because only the pattern is parsed, a name such as "50%
     * room" is shown as is and cannot break formatting: t(key, "Warehouse 1") gives Template
     * "Warehouse 1" deleted.
     */
    CONFIG_TEMPLATE_DELETED_FMT("Шаблон «%s» удалён", "Template \"%s\" deleted"),
    CONFIG_TEMPLATE_DROPDOWN("Шаблоны ▾", "Templates ▾"),
    CONFIG_TEMPLATE_NAME_EXAMPLE("Например: Склад №1", "For example: Warehouse 1"),
    CONFIG_TEMPLATE_SAVED_FMT("Шаблон «%s» сохранён", "Template \"%s\" saved"),
    CONFIG_USE_PREVIOUS_DEVICE("Как у предыдущего прибора", "Same as previous device"),
    CONFIG_VALIDATE_DATETIME("Неверная дата или время", "Invalid date or time"),
    CONFIG_VALIDATE_NEED_DEVICE_TIME(
        "Время прибора ещё не прочитано",
        "The device time has not been read yet"
    ),
    /**
     * The single %d is the upper limit of the allowed delay, so with 1440 the English text reads
     * "between 0 and 1440 min"; the lower bound 0 is fixed in both strings.
     */
    CONFIG_VALIDATE_START_DELAY_FMT(
        "Задержка старта должна быть от 0 до %d мин",
        "The start delay must be between 0 and %d min"
    ),
    CONFIG_VALIDATE_START_PAST("Время старта уже прошло", "The start time is in the past"),
    CONFIG_VALIDATE_STOP_AFTER_START(
        "Время стопа должно быть позже времени старта",
        "The stop time must be later than the start time"
    ),
    CONFIG_WRITE_BLOCKED_HASH(
        "Запись запрещена: имя содержит символ «#»",
        "Writing is blocked: the name contains \"#\""
    ),
    CONFIG_WRITE_ERROR("Ошибка записи конфигурации", "Configuration write error"),

    DATA_SEC_SHORT("с", "s"),
    /**
     * Takes a %d although its name lacks the _FMT suffix. Called without arguments it is returned
     * unformatted and the user sees "Selected: %d" literally, since I18n.string skips formatting
     * when args is empty.
     */
    DATA_SELECTED_COUNT("Выбрано: %d", "Selected: %d"),
    DATA_SESSIONS_CATALOG_READ_FAILED(
        "Не удалось прочитать список сессий прибора",
        "Failed to read the device session list"
    ),
    DEVICE_CALIBRATION("Калибровка", "Calibration"),
    DEVICE_NOT_CONNECTED("Прибор не подключён", "Device not connected"),
    HAZARD_THRESHOLDS_TITLE("Пороги", "Thresholds"),

    LOADING_OPERATION_IN_PROGRESS("Выполняется операция…", "Operation in progress…"),
    LOADING_STAGE_DEFAULT("Загрузка…", "Loading…"),
    LOADING_STAGE_ERASING("Очистка памяти…", "Erasing memory…"),
    LOADING_STAGE_PREPARING("Подготовка…", "Preparing…"),
    LOADING_STAGE_PROCESSING("Обработка данных…", "Processing data…"),
    LOADING_STAGE_READING_SESSIONS("Чтение сессий…", "Reading sessions…"),
    /**
     * Two %d filled positionally, current count first and total second: arguments 120 and 500 give
     * "120 / 500 values" in both languages.
     */
    LOADING_VALUES_PROGRESS_FMT("%d / %d значений", "%d / %d values"),
    MASS_CONFIG_BLOCKED_BUSY(
        "Идёт массовая запись конфигурации, подождите",
        "A mass configuration write is in progress, please wait"
    ),
    MASS_CONFIG_BTN("Массовая запись", "Mass write"),
    NAV_DATA("Данные", "Data"),
    NAV_DEVICE("Прибор", "Device"),
    NAV_SETTINGS("Настройки", "Settings"),
    ONLINE_LOADING_STAGE("Чтение данных с прибора…", "Reading data from the device…"),

    REPORT_ABOVE_VIOLATION("Выше — нарушение", "Above is a violation"),
    REPORT_ALL_SESSIONS("Все сессии", "All sessions"),
    /**
     * REPORT_AVAILABLE_FMT formats a count itself, whereas REPORT_AVAILABLE_RANGE_PREFIX below has
     * no placeholder and ends in a space so the caller can append its own range text.
     */
    REPORT_AVAILABLE_FMT("Доступно: %d", "Available: %d"),
    REPORT_AVAILABLE_RANGE_PREFIX("Доступно: ", "Available: "),
    REPORT_BELOW_VIOLATION("Ниже — нарушение", "Below is a violation"),
    REPORT_CHANNELS("Каналы", "Channels"),
    REPORT_CHOOSE_SESSIONS("Выбрать сессии", "Choose sessions"),
    REPORT_DERIVED_AH_COL("Абсолютная влажность", "Absolute humidity"),
    REPORT_DERIVED_TD_COL("Точка росы", "Dew point"),
    REPORT_EXPORT_SECTION("Экспорт", "Export"),
    REPORT_EXTRA_COLUMNS("Дополнительные столбцы", "Extra columns"),
    REPORT_FROM_DATETIME_LABEL("С", "From"),
    REPORT_GENERATE_HTML("Сформировать HTML", "Generate HTML"),
    REPORT_GENERATE_PDF("Сформировать PDF", "Generate PDF"),
    REPORT_LOAD_DATA_FOR_FILTERS(
        "Загрузите данные, чтобы задать пороги",
        "Load data to set thresholds"
    ),
    REPORT_MAX_SHORT("макс", "max"),
    REPORT_MEASUREMENT_PERIOD("Период измерений", "Measurement period"),
    REPORT_METADATA_TEMPLATE_APPLIED("Шаблон реквизитов применён", "Details template applied"),
    REPORT_METADATA_TEMPLATE_AUDIT_LABEL("Шаблон реквизитов отчёта", "Report details template"),
    /**
     * Same wording as CONFIG_TEMPLATE_DELETED_FMT but a separate key, so the report-details and
     * logger-template messages can be changed independently; both take one %s name.
     */
    REPORT_METADATA_TEMPLATE_DELETED_FMT("Шаблон «%s» удалён", "Template \"%s\" deleted"),
    REPORT_METADATA_TEMPLATE_DROPDOWN("Шаблоны ▾", "Templates ▾"),
    REPORT_METADATA_TEMPLATE_NAME_EXAMPLE("Например: Склад №1", "For example: Warehouse 1"),
    REPORT_METADATA_TEMPLATE_SAVED_FMT("Шаблон «%s» сохранён", "Template \"%s\" saved"),
    REPORT_MIN_SHORT("мин", "min"),
    REPORT_NO_CHANNEL_SELECTED("Не выбран ни один канал", "No channel selected"),
    REPORT_NO_METADATA_TEMPLATES("Нет сохранённых шаблонов", "No saved templates"),
    REPORT_PERIOD_1H("Последний час", "Last hour"),
    REPORT_PERIOD_3H("Последние 3 часа", "Last 3 hours"),
    REPORT_PERIOD_6H("Последние 6 часов", "Last 6 hours"),
    REPORT_PERIOD_CUSTOM("Свой интервал", "Custom interval"),
    REPORT_PERIOD_WHOLE("Весь период", "Whole period"),
    REPORT_PREPARE_TITLE("Подготовка отчёта", "Report preparation"),
    REPORT_SAVE_METADATA_TEMPLATE("Сохранить шаблон реквизитов", "Save details template"),
    REPORT_SECTIONS("Разделы отчёта", "Report sections"),
    REPORT_SECTION_CHART("График", "Chart"),
    REPORT_SECTION_DATA_TABLE("Таблица данных", "Data table"),
    REPORT_SECTION_SUMMARY("Сводка", "Summary"),
    REPORT_SECTION_VIOLATIONS("Нарушения", "Violations"),
    REPORT_SESSIONS_IN_REPORT("Сессии в отчёте", "Sessions in report"),
    REPORT_SESSION_LIST_NOT_LOADED("Список сессий не загружен", "Session list not loaded"),
    REPORT_SET_INTERVAL("Задать интервал", "Set interval"),
    REPORT_THRESHOLD_NEEDS_CHANNEL(
        "Выберите канал, чтобы задать пороги",
        "Select a channel to set thresholds"
    ),
    REPORT_TO_DATETIME_LABEL("По", "To"),
    REPORT_WHOLE_RECORDING_PERIOD("Весь период записи", "Whole recording period"),

    SETTINGS_ABOUT_BUILD_NUMBER("Номер сборки", "Build number"),
    SETTINGS_CANCEL("Отмена", "Cancel"),
    SETTINGS_CAT_CONNECTION("Подключение", "Connection"),
    SETTINGS_CAT_CONNECTION_DESC("Связь с приборами", "Connection to devices"),
    SETTINGS_CAT_DATETIME("Дата и время", "Date and time"),
    SETTINGS_CAT_DATETIME_DESC("Формат даты и времени", "Date and time format"),
    SETTINGS_CAT_DEVICE("Прибор", "Device"),
    SETTINGS_CAT_DEVICE_DESC("Синхронизация времени прибора", "Device time synchronization"),
    SETTINGS_CAT_INTERFACE("Интерфейс", "Interface"),
    SETTINGS_CAT_INTERFACE_DESC("Режим, оформление и язык", "Mode, appearance and language"),
    SETTINGS_CAT_SYSTEM("Система", "System"),
    SETTINGS_CAT_SYSTEM_DESC("Диагностика и сведения о программе", "Diagnostics and about"),
    SETTINGS_CAT_UNITS("Единицы", "Units"),
    SETTINGS_CAT_UNITS_DESC("Единицы и точность значений", "Units and value precision"),
    SETTINGS_CAT_UPDATES("Обновления", "Updates"),
    SETTINGS_CAT_UPDATES_DESC("Проверка и установка обновлений", "Checking and installing updates"),
    SETTINGS_TIME_SYNCED_OK("Время прибора синхронизировано", "Device time synchronized"),
    SETTINGS_TIME_SYNC_FAILED("Не удалось синхронизировать время", "Failed to synchronize the time"),
    SETTINGS_TIME_SYNC_PC("Синхронизировать с ПК", "Sync with PC"),
    SETTINGS_TITLE("Настройки", "Settings"),
    SETTINGS_UPDATES_AUTO("Проверять обновления автоматически", "Check for updates automatically"),
    SETTINGS_UPDATES_AUTO_HINT(
        "Проверка выполняется при запуске программы",
        "The check runs when the program starts"
    ),
    /**
     * Takes a %s for the version string although the name has no _FMT suffix.
     */
    SETTINGS_UPDATES_AVAILABLE("Доступна версия %s", "Version %s is available"),
    SETTINGS_UPDATES_CHECKING("Проверка обновлений…", "Checking for updates…"),
    SETTINGS_UPDATES_CHECK_NOW("Проверить сейчас", "Check now"),
    /**
     * The %s receives the error text; a message containing percent signs is safe here because
     * arguments are never parsed as patterns.
     */
    SETTINGS_UPDATES_ERROR("Ошибка проверки: %s", "Check failed: %s"),
    SETTINGS_UPDATES_HISTORY("История версий", "Version history"),
    SETTINGS_UPDATES_HISTORY_EMPTY("История версий пуста", "The version history is empty"),
    SETTINGS_UPDATES_HISTORY_EXPAND_HINT("Нажмите, чтобы развернуть", "Click to expand"),
    SETTINGS_UPDATES_HISTORY_NO_NOTES("Нет описания изменений", "No release notes"),
    SETTINGS_UPDATES_HISTORY_UNAVAILABLE("История версий недоступна", "The version history is unavailable"),
    /**
     * The %s receives the already formatted time of the last check; this entry does no date
     * formatting itself.
     */
    SETTINGS_UPDATES_LAST_CHECK("Последняя проверка: %s", "Last check: %s"),
    SETTINGS_UPDATES_NOT_SUPPORTED(
        "Обновления не поддерживаются в этой сборке",
        "Updates are not supported in this build"
    ),
    SETTINGS_UPDATES_NO_NETWORK("Нет подключения к сети", "No network connection"),
    SETTINGS_UPDATES_SECTION("Обновления", "Updates"),
    SETTINGS_UPDATES_UP_TO_DATE("Установлена последняя версия", "You have the latest version"),

    UPDATE_DIALOG_DOWNLOAD("Скачать", "Download"),
    UPDATE_DIALOG_INSTALL("Установить", "Install"),
    UPDATE_DIALOG_LATER("Позже", "Later"),
    /**
     * Takes the new version as %s, like SETTINGS_UPDATES_AVAILABLE.
     */
    UPDATE_DIALOG_TITLE("Доступна новая версия %s", "New version %s available"),
    UPDATE_INPLACE_HINT(
        "Программа закроется и установит обновление",
        "The program will close and install the update"
    ),
    UPDATE_INSTALLING_WAIT("Установка обновления, подождите…", "Installing the update, please wait…"),
    UPDATE_INSTALL_ADMIN_HINT(
        "Для установки могут потребоваться права администратора",
        "Installing may require administrator rights"
    ),
    UPDATE_INSTALL_FAILED("Не удалось установить обновление", "Failed to install the update"),
    UPDATE_PORTABLE_HINT(
        "Переносная версия: пакет обновления будет скачан в папку загрузок",
        "Portable version: the update package will be downloaded to the downloads folder"
    ),
    UPDATE_UNSAFE_BUSY(
        "Идёт обмен с прибором. Установка будет доступна после его завершения",
        "A device operation is in progress. Installing will be available when it finishes"
    ),
    DATA_READ_SESSIONS("Прочитать сессии", "Read sessions"),
    DATA_NO_DATA("Данные ещё не прочитаны", "No data read yet"),
    DATA_APPLY_SELECTION("Применить", "Apply"),
    DATA_TIME_COL("Время", "Time"),
    DATA_SESSION_COL("Сессия", "Session"),
    DATA_STEP_CATALOG("Шаг 1/3: чтение списка сессий", "Step 1/3: reading the session list"),
    /**
     * The %d is the session number being read; the step numbering 1/3 to 3/3 is fixed text shared
     * with DATA_STEP_CATALOG and DATA_STEP_PROCESSING.
     */
    DATA_STEP_SAMPLES_FMT("Шаг 2/3: чтение сессии %d", "Step 2/3: reading session %d"),
    DATA_STEP_PROCESSING("Шаг 3/3: обработка данных", "Step 3/3: processing data"),
    REPORT_MEAN_SHORT("сред", "mean"),
    REPORT_EXPORTED_FMT("Отчёт сохранён: %s", "Report saved: %s"),
    REPORT_EXPORT_FAILED_FMT("Не удалось сохранить отчёт: %s", "Failed to save the report: %s"),
    REPORT_DOC_NAME_LABEL("Название документа", "Document title"),
    REPORT_OBJECT_LABEL("Объект", "Object"),
    REPORT_ORGANIZATION_LABEL("Организация", "Organization"),
    REPORT_EXECUTOR_LABEL("Исполнитель", "Prepared by"),
    /**
     * The %s receives the executor value offered for insertion.
     */
    REPORT_EXECUTOR_RESET_FMT("Подставить: %s", "Use: %s"),
    SETTINGS_UI_MODE("Режим интерфейса", "Interface mode"),
    SETTINGS_UI_MODE_SIMPLE("Простой", "Simple"),
    SETTINGS_APPEARANCE("Оформление", "Appearance"),
    SETTINGS_APPEARANCE_LIGHT("Светлое", "Light"),
    SETTINGS_APPEARANCE_DARK("Тёмное", "Dark"),
    SETTINGS_LANGUAGE("Язык", "Language"),
    SETTINGS_EMPTY("В этой категории пока нет настроек", "No settings in this category yet"),
    /**
     * One %d for the number of connected loggers that will receive the write.
     */
    MASS_CONFIG_TARGETS_FMT("Будет записано в подключённые регистраторы: %d", "Will be written to connected loggers: %d"),
    /**
     * Successes first, total second, in both languages: arguments 3 and 5 give "Mass write: 3 of 5
     * succeeded". Swapping the order in one translation without indexed placeholders such as %2$d
     * would swap the numbers.
     */
    MASS_CONFIG_RESULT_FMT("Массовая запись: успешно %d из %d", "Mass write: %d of %d succeeded"),
    PICKER_OK("ОК", "OK"),
    CONFIG_RECORD_REWRITE_CYCLIC("Циклическая перезапись", "Cyclic overwrite"),
    CONFIG_RECORD_STOP_WHEN_FULL("До заполнения памяти", "Stop when full"),
    CONFIG_START_BUTTON("По кнопке", "By button"),
    CONFIG_START_TIME("По времени", "At a set time"),
    CONFIG_TYPE_UNKNOWN("Неизвестно", "Unknown"),
    DEVICE_LINK_LOST("Связь с прибором прервана", "The connection to the device was lost"),
    /**
     * Two %d: values read so far, then values expected, for example 80 and 200 give "...was lost:
     * 80 of 200 read".
     */
    DEVICE_LINK_LOST_READ_FMT("Связь с прибором прервана: прочитано %d из %d", "The connection to the device was lost: %d of %d read"),
    DEVICE_CONFIG_READBACK_MISMATCH("Прибор сохранил не ту конфигурацию, что была записана", "The device stored a different configuration than was written"),
    /**
     * The %s receives the saved file's path or name as text.
     */
    DEVICE_ECL_SAVED_FMT("Конфигурация сохранена в файл %s", "Configuration saved to %s"),
    /**
     * The %s receives the failure description. Any literal percent sign added to a pattern that is
     * formatted with arguments must be written as %%, or String.format throws.
     */
    DEVICE_ECL_SAVE_FAILED_FMT("Не удалось сохранить файл: %s", "Could not save the file: %s"),
    /**
     * The semicolon closes the entry list; new entries go above it, each ending with a comma.
     */
    ;
}
