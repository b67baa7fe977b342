/*
 * Defines the app's local SQLite database: its file name, schema version, table names, the CREATE
 * statements for every table, and the steps that bring an older file up to the current layout. One
 * shared helper per process is handed out by getInstance, and deleteAndReset can drop it and
 * remove the file. A fresh install runs onCreate, which executes TABLE_CREATE_SQL in list order.
 * An existing file at a lower version runs onUpgrade, whose oldVersion blocks apply every step
 * newer than the stored version in turn. Every column added by an upgrade step must also be in the
 * create statements, because onCreate alone builds new databases.
 */
package com.alravo.swpos.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The private constructor means callers must go through getInstance, so the process shares one
 * helper and one connection pool. The helper is built with the application context and no cursor
 * factory.
 */
class SwposDbHelper private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext, DATABASE_NAME, null, DATABASE_VERSION
) {
    /**
     * Holds the shared instance and every name and DDL string. Its properties initialise in source
     * order, which is why the create list comes after the statements it uses.
     */
    companion object {
        /**
         * The on-disk file name. deleteAndReset deletes a file under this same name, so the two
         * must stay in step.
         */
        const val DATABASE_NAME = "swpos.db"
        /**
         * SQLiteOpenHelper compares this with the version stored in the file and calls
         * onUpgrade(old, 47) when the stored one is lower. Raising it needs a matching "oldVersion
         * < N" block and the same change in the create statements.
         */
        const val DATABASE_VERSION = 47  // Last: employee_access table

        /**
         * Marked volatile so that a helper stored under the lock is seen by threads that read it
         * on getInstance's unlocked fast path.
         */
        @Volatile private var instance: SwposDbHelper? = null

        /**
         * Double-checked locking: the common path returns the stored helper without taking the
         * lock, and only the first callers pay for synchronisation.
         */
        fun getInstance(context: Context): SwposDbHelper {
            return instance ?: synchronized(this) {
                // The null check is repeated inside the lock because another thread may have built
                // the helper while this one waited. Without it two helpers could open the same
                // file.
                instance ?: SwposDbHelper(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Closes the shared helper, forgets it and deletes the database file. The next getInstance
         * builds a new helper, and its first open finds no file, so onCreate builds the full
         * current schema.
         */
        fun deleteAndReset(context: Context) {
            // Uses the same companion lock as getInstance's slow path, so a new helper cannot be
            // created while the reset is running.
            synchronized(this) {
                // The helper is closed before the file is deleted, so its connections are not left
                // open on a removed file. When no helper was ever created, the safe call skips the
                // close.
                instance?.close()
                instance = null
                // Context.deleteDatabase also removes the journal files that go with the database.
                // Its boolean result is ignored, so a missing file gives no error.
                context.applicationContext.deleteDatabase(DATABASE_NAME)
            }
        }

        // Table names
        const val TABLE_SETTINGS = "settings"
        /**
         * These constants are used both in the DDL below and in upgrade statements. Renaming one
         * only changes the name for new installs; an existing file keeps the old table name unless
         * an upgrade step renames it.
         */
        const val TABLE_SUBSCRIPTION = "subscription"
        const val TABLE_TAX_CLASSES = "tax_classes"
        const val TABLE_REGISTERS = "registers"
        const val TABLE_CATEGORIES = "categories"
        const val TABLE_LOCATIONS = "locations"
        const val TABLE_EMPLOYEES = "employees"
        /**
         * Added at version 47. Both the create list and the version 47 upgrade step create it.
         */
        const val TABLE_EMPLOYEE_ACCESS = "employee_access"
        const val TABLE_GIFTCARDS = "giftcards"
        const val TABLE_PRICE_RULES = "price_rules"
        const val TABLE_ITEMS = "items"
        const val TABLE_ITEM_VARIATIONS = "item_variations"
        const val TABLE_ITEM_MODIFIERS = "item_modifiers"
        const val TABLE_ITEM_MODIFIER_OPTIONS = "item_modifier_options"
        const val TABLE_CUSTOMERS = "customers"

        // Local sync tables
        const val TABLE_LOCAL_SALES = "local_sales"
        /**
         * Holds customer creations and edits made on the device, one row per change, each with its
         * own sync_status.
         */
        const val TABLE_LOCAL_CUSTOMER_CHANGES = "local_customer_changes"
        /**
         * Text values used for sync state. The sync_status columns are plain TEXT with no CHECK,
         * so the schema does not limit them to these values.
         */
        const val SYNC_PENDING = "PENDING"
        const val SYNC_SYNCED = "SYNCED"
        const val SYNC_FAILED = "FAILED"
        /**
         * Values for the change_type column of local_customer_changes. As with sync_status, the
         * column itself accepts any text.
         */
        const val CHANGE_CREATE = "CREATE"
        const val CHANGE_UPDATE = "UPDATE"

        const val CUSTOMER_FROM_CHECKOUT = "checkout"
        const val CUSTOMER_FROM_DEVICE = "device"
        const val CUSTOMER_FROM_LIST = "customers"

        /**
         * One row per sync run, with start and end times, status, the number of steps completed
         * and any error.
         */
        const val TABLE_SYNC_HISTORY = "sync_history"

        const val TABLE_PRINTERS = "printers"
        const val TABLE_CATEGORY_PRINTERS = "category_printers"
        const val TABLE_HELD_SALES = "held_sales"
        const val TABLE_REGISTER_SESSIONS = "register_sessions"
        const val TABLE_REGISTER_DRAWER_CHANGES = "register_drawer_changes"
        const val TABLE_PRICE_RULE_TARGETS = "price_rule_targets"
        const val TABLE_PRICE_RULE_BREAKS = "price_rule_breaks"
        /**
         * Each price rule can have rows in three child tables: targets, quantity breaks and
         * excluded tiers, all linked by rule_id. None of them declares a foreign key, so deleting
         * a rule leaves its child rows in place.
         */
        const val TABLE_PRICE_RULE_EXCLUDED_TIERS = "price_rule_excluded_tiers"

        // Price rule target types
        const val TARGET_CATEGORY = "category"
        /**
         * These strings are stored in price_rule_targets.target_type, which is part of that
         * table's primary key. Changing one of them means rows stored under the old string no
         * longer match.
         */
        const val TARGET_ITEM = "item"
        const val TARGET_ITEM_KIT = "item_kit"
        const val TARGET_LOCATION = "location"
        const val TARGET_MANUFACTURER = "manufacturer"
        const val TARGET_TAG = "tag"

        /**
         * Restaurant tables. The order types, delivery providers, floors and restaurant tables
         * were added together at version 36, pagers at 39 and menu orders at 42.
         */
        const val TABLE_ORDER_TYPES = "order_types"
        const val TABLE_DELIVERY_PROVIDERS = "delivery_providers"
        const val TABLE_FLOORS = "floors"
        const val TABLE_RESTAURANT_TABLES = "restaurant_tables"
        const val TABLE_PAGERS = "pagers"
        const val TABLE_MENU_ORDERS = "menu_orders"

        /**
         * Used only by the version 16 upgrade step, which drops and rebuilds tax_classes. Its
         * columns match the tax_classes statement in TABLE_CREATE_SQL, and the two must stay the
         * same. The id column is a local autoincrement key, while tax_class_id carries the class
         * number and has no uniqueness constraint.
         */
        val CREATE_TAX_CLASSES_SQL = """
            CREATE TABLE $TABLE_TAX_CLASSES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                tax_class_id INTEGER NOT NULL,
                name TEXT,
                percent REAL
            )
        """.trimIndent()
        /**
         * The same statement serves both onCreate and the version 2 upgrade step. A file upgraded
         * from version 1 gets every column here at once, so the later ALTER steps for local_sales
         * are skipped for it.
         */
        val CREATE_LOCAL_SALES_SQL = """
            CREATE TABLE $TABLE_LOCAL_SALES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                server_sale_id INTEGER,
                location_id INTEGER,
                register_id INTEGER,
                employee_id INTEGER,
                customer_id INTEGER,
                subtotal_cents INTEGER,
                tax_cents INTEGER DEFAULT 0,
                cart_items_json TEXT,
                payments_json TEXT,
                sync_status TEXT,
                sync_error TEXT,
                created_at TEXT,
                benefitpay_reference TEXT,
                benefitpay_status TEXT,
                receipt_url TEXT,
                fixed_rule_id INTEGER,
                shift_key TEXT,
                return_reason TEXT,
                is_return INTEGER NOT NULL DEFAULT 0,
                table_name TEXT,
                table_uuid TEXT,
                pager_number TEXT,
                pager_token TEXT,
                food_ready INTEGER NOT NULL DEFAULT 0,
                food_done INTEGER NOT NULL DEFAULT 0,
                tab_id TEXT,
                round_no INTEGER NOT NULL DEFAULT 1
            )
        """.trimIndent()

        /**
         * Shared by onCreate and the version 3 upgrade step. Each row is one pending create or
         * update for a customer.
         */
        val CREATE_LOCAL_CUSTOMER_CHANGES_SQL = """
            CREATE TABLE $TABLE_LOCAL_CUSTOMER_CHANGES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                change_type TEXT,
                target_person_id INTEGER,
                first_name TEXT,
                full_name TEXT,
                phone_number TEXT,
                address_1 TEXT,
                group_id INTEGER,
                sync_status TEXT,
                sync_error TEXT,
                created_at TEXT,
                employee_username TEXT,
                created_from TEXT,
                synced_at TEXT
            )
        """.trimIndent()

        /**
         * Shared by onCreate and the version 6 upgrade step. It already includes server_sale_id,
         * which is why the held_sales ALTER further down only runs for versions 6 to 42.
         */
        val CREATE_HELD_SALES_SQL = """
            CREATE TABLE $TABLE_HELD_SALES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                customer_id INTEGER,
                customer_display_name TEXT,
                cart_items_json TEXT,
                subtotal_cents INTEGER,
                created_at TEXT,
                table_name TEXT,
                table_uuid TEXT,
                server_sale_id INTEGER
            )
        """.trimIndent()

        // Create table statements
        val CREATE_SYNC_HISTORY_SQL = """
            CREATE TABLE $TABLE_SYNC_HISTORY (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                started_at TEXT,
                completed_at TEXT,
                status TEXT,
                steps_completed INTEGER,
                error_message TEXT
            )
        """.trimIndent()

        /**
         * Keyed by variation_id, with item_id pointing at items by value only. Because there is no
         * foreign key, removing an item does not remove its variations. unit_price is NOT NULL, so
         * every insert must supply a price.
         */
        val CREATE_ITEM_VARIATIONS_SQL = """
            CREATE TABLE $TABLE_ITEM_VARIATIONS (
                variation_id INTEGER PRIMARY KEY,
                item_id INTEGER NOT NULL,
                name TEXT,
                item_number TEXT,
                unit_price REAL NOT NULL,
                main_image TEXT,
                attributes TEXT
            )
        """.trimIndent()

        /**
         * The composite key allows the same modifier id to appear once per item. For example,
         * modifier 3 may exist for item 10 and for item 11, but only once for each.
         */
        val CREATE_ITEM_MODIFIERS_SQL = """
            CREATE TABLE $TABLE_ITEM_MODIFIERS (
                id INTEGER NOT NULL,
                item_id INTEGER NOT NULL,
                name TEXT,
                PRIMARY KEY (id, item_id)
            )
        """.trimIndent()

        /**
         * modifier_id is not part of the key, so an option id can appear only once per item,
         * across all of that item's modifiers. Inserting option 5 for item 10 under two different
         * modifiers conflicts.
         */
        val CREATE_ITEM_MODIFIER_OPTIONS_SQL = """
            CREATE TABLE $TABLE_ITEM_MODIFIER_OPTIONS (
                id INTEGER NOT NULL,
                modifier_id INTEGER NOT NULL,
                item_id INTEGER NOT NULL,
                name TEXT,
                unit_price REAL NOT NULL,
                PRIMARY KEY (id, item_id)
            )
        """.trimIndent()

        /**
         * Floor and location names are stored next to their uuids, so each row can be shown
         * without a join. The seat count defaults to 0.
         */
        val CREATE_RESTAURANT_TABLES_SQL = """
            CREATE TABLE $TABLE_RESTAURANT_TABLES (
                uuid TEXT PRIMARY KEY,
                name TEXT,
                total_seates INTEGER NOT NULL DEFAULT 0,
                floor_uuid TEXT,
                floor_name TEXT,
                location_uuid TEXT,
                location_name TEXT
            )
        """.trimIndent()

        // Pager registry
        val CREATE_PAGERS_SQL = """
            CREATE TABLE $TABLE_PAGERS (
                uuid TEXT PRIMARY KEY,
                number TEXT,
                client_token TEXT,
                status INTEGER NOT NULL DEFAULT 0,
                call_count INTEGER NOT NULL DEFAULT 0,
                last_called_at INTEGER,
                acknowledged INTEGER NOT NULL DEFAULT 0,
                acknowledged_at INTEGER
            )
        """.trimIndent()

        /**
         * Keyed by uuid. tables_count defaults to 0 and is stored here, not counted from
         * restaurant_tables.
         */
        val CREATE_FLOORS_SQL = """
            CREATE TABLE $TABLE_FLOORS (
                uuid TEXT PRIMARY KEY,
                name TEXT,
                tables_count INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        /**
         * Keyed by name, so two order types with the same name collapse into one row. The uuid
         * column has no uniqueness constraint.
         */
        val CREATE_ORDER_TYPES_SQL = """
            CREATE TABLE $TABLE_ORDER_TYPES (
                name TEXT PRIMARY KEY,
                uuid TEXT,
                status INTEGER NOT NULL DEFAULT 0,
                selected INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        /**
         * Like order_types, this table is keyed by name, and its uuid is not unique.
         */
        val CREATE_DELIVERY_PROVIDERS_SQL = """
            CREATE TABLE $TABLE_DELIVERY_PROVIDERS (
                name TEXT PRIMARY KEY,
                uuid TEXT,
                image TEXT,
                status INTEGER NOT NULL DEFAULT 0,
                selected INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        /**
         * The composite key stores each rule-and-tier pair once. A second insert of the same pair
         * conflicts unless it is written with a replace or ignore strategy.
         */
        val CREATE_PRICE_RULE_EXCLUDED_TIERS_SQL = """
            CREATE TABLE $TABLE_PRICE_RULE_EXCLUDED_TIERS (
                rule_id INTEGER NOT NULL,
                tier_id INTEGER NOT NULL,
                PRIMARY KEY (rule_id, tier_id)
            )
        """.trimIndent()

        /**
         * This table has no declared key, so a rule can hold several rows with the same
         * item_qty_to_buy. Both discount columns can be null, and the schema does not require one
         * of them to be set.
         */
        val CREATE_PRICE_RULE_BREAKS_SQL = """
            CREATE TABLE $TABLE_PRICE_RULE_BREAKS (
                rule_id INTEGER NOT NULL,
                item_qty_to_buy REAL NOT NULL,
                discount_per_unit_fixed REAL,
                discount_per_unit_percent REAL
            )
        """.trimIndent()

        /**
         * The key (rule_id, target_type, target_id) stores each target of a rule once. Its
         * built-in index is led by rule_id, so looking up the rules for a given target needs the
         * separate index below.
         */
        val CREATE_PRICE_RULE_TARGETS_SQL = """
            CREATE TABLE $TABLE_PRICE_RULE_TARGETS (
                rule_id INTEGER NOT NULL,
                target_type TEXT NOT NULL,
                target_id INTEGER NOT NULL,
                PRIMARY KEY (rule_id, target_type, target_id)
            )
        """.trimIndent()

        /**
         * Serves lookups by target_type alone or by target_type and target_id. It must be created
         * after price_rule_targets, both in the create list and in the version 28 upgrade step.
         */
        val CREATE_PRICE_RULE_TARGETS_INDEX_SQL =
            "CREATE INDEX idx_price_rule_targets_type ON $TABLE_PRICE_RULE_TARGETS (target_type, target_id)"

        /**
         * name and type are NOT NULL. The network fields, bluetooth fields and sort order are all
         * optional, and the port defaults to 9100 when none is given.
         */
        val CREATE_PRINTERS_SQL = """
            CREATE TABLE $TABLE_PRINTERS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                ip TEXT,
                port INTEGER DEFAULT 9100,
                bt_address TEXT,
                bt_name TEXT,
                is_customer_printer INTEGER NOT NULL DEFAULT 0,
                sort_order INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent()

        /**
         * With category_id as the key, each category maps to at most one printer. printer_id
         * refers to printers by value only, with no foreign key.
         */
        val CREATE_CATEGORY_PRINTERS_SQL = """
            CREATE TABLE $TABLE_CATEGORY_PRINTERS (
                category_id INTEGER PRIMARY KEY,
                printer_id INTEGER NOT NULL
            )
        """.trimIndent()

        // Offline register sessions
        val CREATE_REGISTER_SESSIONS_SQL = """
            CREATE TABLE $TABLE_REGISTER_SESSIONS (
                register_id INTEGER PRIMARY KEY,
                is_open INTEGER NOT NULL DEFAULT 0,
                shift_start TEXT,
                employee_id_open INTEGER,
                opening_amounts_json TEXT,
                previous_closings_json TEXT,
                denominations_json TEXT,
                pending_open_json TEXT,
                pending_close_json TEXT,
                pending_close_at TEXT,
                sync_error TEXT,
                updated_at TEXT,
                register_log_id INTEGER,
                shift_key TEXT
            )
        """.trimIndent()

        /**
         * Amounts here are REAL and not integer cents as in local_sales. Every row needs a
         * register, an employee, an is_add flag, a payment type, an amount, a timestamp and a sync
         * status.
         */
        val CREATE_REGISTER_DRAWER_CHANGES_SQL = """
            CREATE TABLE $TABLE_REGISTER_DRAWER_CHANGES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                register_id INTEGER NOT NULL,
                employee_id INTEGER NOT NULL,
                is_add INTEGER NOT NULL,
                payment_type TEXT NOT NULL,
                amount REAL NOT NULL,
                note TEXT,
                created_at TEXT NOT NULL,
                sync_status TEXT NOT NULL,
                sync_error TEXT
            )
        """.trimIndent()

        /**
         * The same statement appears in TABLE_CREATE_SQL, and the version 47 step uses this copy.
         * The key gives one row per employee and permission, and enabled defaults to 0 when it is
         * not supplied.
         */
        val CREATE_EMPLOYEE_ACCESS_SQL = """
            CREATE TABLE $TABLE_EMPLOYEE_ACCESS (
                employee_id INTEGER NOT NULL,
                permission_key TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (employee_id, permission_key)
            )
        """.trimIndent()

        /**
         * payload is the only required column besides the uuid key. placed_at and the table fields
         * may be null.
         */
        val CREATE_MENU_ORDERS_SQL = """
            CREATE TABLE $TABLE_MENU_ORDERS (
                uuid TEXT PRIMARY KEY,
                placed_at TEXT,
                table_name TEXT,
                table_uuid TEXT,
                payload TEXT NOT NULL
            )
        """.trimIndent()

        // Declared after the statements it references so they are initialized first.
        private val TABLE_CREATE_SQL = listOf(
            """
            CREATE TABLE $TABLE_SETTINGS (
                id INTEGER PRIMARY KEY DEFAULT 1,
                additional_payment_types TEXT,
                company TEXT,
                company_logo TEXT,
                company_logo_path TEXT,
                currency_symbol TEXT,
                currency_country TEXT,
                override_receipt_title TEXT,
                return_policy TEXT,
                sale_prefix TEXT,
                whatsapp_message TEXT,
                whatsapp_provider TEXT,
                whatsapp_tenant_key TEXT,
                number_of_decimals INTEGER,
                startup INTEGER,
                benefitpay_enabled INTEGER,
                benefitpay_merchant_id TEXT,
                benefitpay_app_id TEXT,
                benefitpay_auth_token TEXT,
                benefitpay_secret_key TEXT,
                benefitpay_terminal_id TEXT,
                default_tax_1_rate REAL,
                default_tax_2_rate REAL,
                default_tax_3_rate REAL,
                default_tax_4_rate REAL,
                default_tax_5_rate REAL,
                tax_id TEXT,
                track_payment_types TEXT,
                is_restaurant INTEGER DEFAULT 0,
                res_uuid TEXT,
                customers_store_accounts INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_SUBSCRIPTION (
                id INTEGER PRIMARY KEY,
                expire_date TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_TAX_CLASSES (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                tax_class_id INTEGER NOT NULL,
                name TEXT,
                percent REAL
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_REGISTERS (
                register_id INTEGER PRIMARY KEY,
                location_id INTEGER,
                name TEXT,
                terminal_id INTEGER
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_CATEGORIES (
                id INTEGER PRIMARY KEY,
                name TEXT,
                image TEXT,
                color TEXT,
                parent_id INTEGER
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_LOCATIONS (
                location_id INTEGER PRIMARY KEY,
                name TEXT,
                website TEXT,
                address TEXT,
                phone TEXT,
                tax_class_id INTEGER,
                default_tax_1_rate REAL,
                default_tax_2_rate REAL,
                default_tax_3_rate REAL,
                default_tax_4_rate REAL,
                default_tax_5_rate REAL
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_EMPLOYEES (
                id INTEGER PRIMARY KEY,
                username TEXT,
                pin TEXT,
                language TEXT,
                image TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_EMPLOYEE_ACCESS (
                employee_id INTEGER NOT NULL,
                permission_key TEXT NOT NULL,
                enabled INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (employee_id, permission_key)
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_GIFTCARDS (
                giftcard_id INTEGER PRIMARY KEY,
                giftcard_number TEXT,
                value REAL,
                customer_id INTEGER,
                description TEXT
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_PRICE_RULES (
                id INTEGER PRIMARY KEY,
                name TEXT,
                start_date TEXT,
                end_date TEXT,
                active INTEGER,
                type TEXT,
                items_to_buy INTEGER,
                items_to_get INTEGER,
                percent_off REAL,
                fixed_off REAL,
                spend_amount REAL,
                num_times_to_apply INTEGER,
                coupon_code TEXT,
                description TEXT,
                show_on_receipt INTEGER,
                coupon_spend_amount REAL,
                customer_group_ids TEXT,
                days_of_week TEXT,
                mix_and_match INTEGER,
                fixed_total REAL,
                fixed_total_includes_tax INTEGER,
                fixed_total_limit TEXT,
                disable_loyalty_for_rule INTEGER NOT NULL DEFAULT 0,
                start_datetime TEXT,
                end_datetime TEXT,
                fixed_amount_scope TEXT NOT NULL DEFAULT 'sale'
            )
            """.trimIndent(),
            """
            CREATE TABLE $TABLE_ITEMS (
                item_id INTEGER PRIMARY KEY,
                name TEXT,
                category_id INTEGER,
                item_number TEXT,
                product_id TEXT,
                unit_price REAL,
                description TEXT,
                tax_included INTEGER,
                override_default_tax INTEGER DEFAULT 0,
                reorder_level INTEGER,
                expire_days INTEGER,
                is_service INTEGER,
                tax_class_id INTEGER,
                max_edit_price REAL,
                min_edit_price REAL,
                main_image TEXT,
                is_barcoded INTEGER,
                quantity REAL,
                tag_ids TEXT,
                manufacturer_id INTEGER,
                disable_from_price_rules INTEGER DEFAULT 0
            )
            """.trimIndent(),
            CREATE_ITEM_VARIATIONS_SQL,
            CREATE_ITEM_MODIFIERS_SQL,
            CREATE_ITEM_MODIFIER_OPTIONS_SQL,
            """
            CREATE TABLE $TABLE_CUSTOMERS (
                person_id INTEGER PRIMARY KEY,
                balance REAL,
                points INTEGER,
                first_name TEXT,
                full_name TEXT,
                phone_number TEXT,
                address_1 TEXT,
                group_id INTEGER,
                group_name TEXT,
                credit_limit REAL
            )
            """.trimIndent(),
            CREATE_LOCAL_SALES_SQL,
            CREATE_LOCAL_CUSTOMER_CHANGES_SQL,
            CREATE_HELD_SALES_SQL,
            CREATE_SYNC_HISTORY_SQL,
            CREATE_PRINTERS_SQL,
            CREATE_CATEGORY_PRINTERS_SQL,
            CREATE_REGISTER_SESSIONS_SQL,
            CREATE_REGISTER_DRAWER_CHANGES_SQL,
            CREATE_PRICE_RULE_TARGETS_SQL,
            CREATE_PRICE_RULE_TARGETS_INDEX_SQL,
            CREATE_PRICE_RULE_BREAKS_SQL,
            CREATE_PRICE_RULE_EXCLUDED_TIERS_SQL,
            CREATE_ORDER_TYPES_SQL,
            CREATE_DELIVERY_PROVIDERS_SQL,
            CREATE_FLOORS_SQL,
            CREATE_RESTAURANT_TABLES_SQL,
            CREATE_PAGERS_SQL,
            CREATE_MENU_ORDERS_SQL
        )
    }

    /**
     * Runs on every open, after onCreate or onUpgrade. Write-ahead logging lets reads go on while
     * a write is in progress. The check avoids turning it on again when it is already enabled.
     */
    override fun onOpen(db: SQLiteDatabase) {
        if (!db.isWriteAheadLoggingEnabled) db.enableWriteAheadLogging()
    }

    /**
     * Builds a new database at the current version. The statements run in list order, so each
     * index must come after its table, as the price_rule_targets index does. SQLiteOpenHelper runs
     * this inside a transaction, so a failing statement leaves no partial schema and no version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        TABLE_CREATE_SQL.forEach { db.execSQL(it) }
    }

    /**
     * The blocks are not else-if branches, so every step newer than oldVersion runs, and the steps
     * add up. For example, a file at version 44 runs the 45, 46 and 47 blocks, while a file at
     * version 1 runs almost all of them. SQLiteOpenHelper wraps the whole method in one
     * transaction, so a failing step rolls back to the old version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 file has no local_sales table, so it gets the full current layout in one
        // statement.
        if (oldVersion < 2) {
            db.execSQL(CREATE_LOCAL_SALES_SQL)
        }
        if (oldVersion < 3) {
            db.execSQL(CREATE_LOCAL_CUSTOMER_CHANGES_SQL)
        }
        // SQLite's ALTER TABLE cannot change a table's layout beyond simple additions, so
        // categories is rebuilt under a temporary name, filled, and swapped in.
        if (oldVersion < 4) {
            // Add new columns to categories table via recreate
            db.execSQL("""
                CREATE TABLE ${TABLE_CATEGORIES}_new (
                    id INTEGER PRIMARY KEY,
                    name TEXT,
                    image TEXT,
                    color TEXT,
                    parent_id INTEGER
                )
            """.trimIndent())
            // Only id, name and parent_id exist in the old table, so image and color start as null
            // for every copied category.
            db.execSQL("""
                INSERT INTO ${TABLE_CATEGORIES}_new (id, name, parent_id)
                SELECT id, name, parent_id FROM $TABLE_CATEGORIES
            """.trimIndent())
            // The old table must be dropped before the rename, otherwise the rename collides with
            // the existing categories name.
            db.execSQL("DROP TABLE $TABLE_CATEGORIES")
            db.execSQL("ALTER TABLE ${TABLE_CATEGORIES}_new RENAME TO $TABLE_CATEGORIES")
        }
        if (oldVersion < 5) {
            // ADD COLUMN without a default leaves the new column null in every existing row. The
            // same holds for the later ADD COLUMN steps that give no default.
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN main_image TEXT")
        }
        if (oldVersion < 6) {
            db.execSQL(CREATE_HELD_SALES_SQL)
        }
        if (oldVersion < 7) {
            db.execSQL(CREATE_SYNC_HISTORY_SQL)
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN startup INTEGER")
        }
        // Four of the six benefitpay settings columns are added here, and version 10 adds the
        // rest.
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_enabled INTEGER")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_merchant_id TEXT")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_app_id TEXT")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_auth_token TEXT")
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_secret_key TEXT")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN benefitpay_terminal_id TEXT")
        }
        if (oldVersion in 2..10) {
            // Existing sales get tax_cents 0 from the default and not null.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN tax_cents INTEGER DEFAULT 0")
        }
        if (oldVersion < 12) {
            // Existing items get 0 for override_default_tax. The location and settings tax rate
            // columns added next start as null.
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN override_default_tax INTEGER DEFAULT 0")

            // Store synced location tax info
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN tax_class_id INTEGER")
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN default_tax_1_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN default_tax_2_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN default_tax_3_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN default_tax_4_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_LOCATIONS ADD COLUMN default_tax_5_rate REAL")

            // Store default tax rates under settings as well
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN default_tax_1_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN default_tax_2_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN default_tax_3_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN default_tax_4_rate REAL")
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN default_tax_5_rate REAL")
        }
        if (oldVersion < 13) {
            // These tables are built from the same statements onCreate uses. A file older than 13
            // therefore already has main_image and attributes in item_variations, so those ALTER
            // steps are skipped for it.
            db.execSQL(CREATE_ITEM_VARIATIONS_SQL)
            db.execSQL(CREATE_ITEM_MODIFIERS_SQL)
            db.execSQL(CREATE_ITEM_MODIFIER_OPTIONS_SQL)
        }
        if (oldVersion in 2..13) {
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN benefitpay_reference TEXT")
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN benefitpay_status TEXT")
        }
        // Adds receipt_url to local_sales, null for existing rows.
        if (oldVersion in 2..14) db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN receipt_url TEXT")

        if (oldVersion < 16) {
            // Adds tax_id to settings, null for the existing settings row.
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN tax_id TEXT")
            // Recreate tax_classes with the current schema
            db.execSQL("DROP TABLE IF EXISTS $TABLE_TAX_CLASSES")
            db.execSQL(CREATE_TAX_CLASSES_SQL)
        }

        if (oldVersion < 17) {
            // Existing employees get a null image.
            db.execSQL("ALTER TABLE $TABLE_EMPLOYEES ADD COLUMN image TEXT")
        }

        if (oldVersion in 13..17) {
            db.execSQL("ALTER TABLE $TABLE_ITEM_VARIATIONS ADD COLUMN main_image TEXT")
        }

        if (oldVersion < 19) {
            // Existing items get a null quantity.
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN quantity REAL")
        }
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN track_payment_types TEXT")
        }
        if (oldVersion in 13..20) {
            db.execSQL("ALTER TABLE $TABLE_ITEM_VARIATIONS ADD COLUMN attributes TEXT")
        }
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN company_logo_path TEXT")
        }
        if (oldVersion < 23) {
            // Existing settings rows get is_restaurant 0 from the default. The printers and
            // category_printers tables are created empty.
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN is_restaurant INTEGER DEFAULT 0")
            db.execSQL(CREATE_PRINTERS_SQL)
            db.execSQL(CREATE_CATEGORY_PRINTERS_SQL)
        }
        if (oldVersion < 24) {
            // Existing registers get a null terminal_id.
            db.execSQL("ALTER TABLE $TABLE_REGISTERS ADD COLUMN terminal_id INTEGER")
        }
        if (oldVersion < 25) {
            // Both register tables are created with their current layout. That means
            // register_log_id and shift_key are already present in register_sessions, so the
            // version 32 and 33 steps skip that table.
            db.execSQL(CREATE_REGISTER_SESSIONS_SQL)
            db.execSQL(CREATE_REGISTER_DRAWER_CHANGES_SQL)
        }
        if (oldVersion < 26) {
            // Rescale stored amounts by a factor of 10.
            db.execSQL("UPDATE $TABLE_LOCAL_SALES SET subtotal_cents = subtotal_cents * 10, tax_cents = COALESCE(tax_cents, 0) * 10")
            // Only subtotal_cents is rescaled here, because the held_sales schema has no tax
            // column.
            db.execSQL("UPDATE $TABLE_HELD_SALES SET subtotal_cents = subtotal_cents * 10")
        }
        if (oldVersion < 27) {
            // Adds customer group columns to customers, local customer changes and price rules.
            // All start as null for existing rows.
            db.execSQL("ALTER TABLE $TABLE_CUSTOMERS ADD COLUMN group_id INTEGER")
            if (oldVersion >= 3) db.execSQL("ALTER TABLE $TABLE_LOCAL_CUSTOMER_CHANGES ADD COLUMN full_name TEXT")
            if (oldVersion >= 3) db.execSQL("ALTER TABLE $TABLE_LOCAL_CUSTOMER_CHANGES ADD COLUMN group_id INTEGER")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN customer_group_ids TEXT")
        }
        if (oldVersion < 28) {
            db.execSQL(CREATE_PRICE_RULE_TARGETS_SQL)
            db.execSQL(CREATE_PRICE_RULE_TARGETS_INDEX_SQL)
            // Every stored price rule is deleted once price_rule_targets exists, so no rule stays
            // without target rows.
            db.execSQL("DELETE FROM ${TABLE_PRICE_RULES}")
        }
        if (oldVersion < 29) {
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN days_of_week TEXT")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN mix_and_match INTEGER")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN fixed_total REAL")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN fixed_total_includes_tax INTEGER")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN fixed_total_limit TEXT")
            // The breaks table is created with its current layout. The new item columns leave
            // existing items with null tags and manufacturer and 0 for disable_from_price_rules.
            db.execSQL(CREATE_PRICE_RULE_BREAKS_SQL)
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN tag_ids TEXT")
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN manufacturer_id INTEGER")
            db.execSQL("ALTER TABLE $TABLE_ITEMS ADD COLUMN disable_from_price_rules INTEGER DEFAULT 0")
            if (oldVersion >= 2) db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN fixed_rule_id INTEGER")
            // Targets are emptied before rules, so after this step both tables are empty and no
            // target row points at a rule that has been removed.
            db.execSQL("DELETE FROM $TABLE_PRICE_RULE_TARGETS")
            db.execSQL("DELETE FROM $TABLE_PRICE_RULES")
        }
        if (oldVersion < 30) {
            // Existing customers get a null group_name.
            db.execSQL("ALTER TABLE $TABLE_CUSTOMERS ADD COLUMN group_name TEXT")
        }
        if (oldVersion < 31) {
            // NOT NULL on an added column needs a non-null default in SQLite, which is why the 0
            // default is given. Existing rules get 0.
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN disable_loyalty_for_rule INTEGER NOT NULL DEFAULT 0")
            db.execSQL(CREATE_PRICE_RULE_EXCLUDED_TIERS_SQL)
        }
        if (oldVersion in 25..31) {
            // Adds register_log_id to register_sessions, null for existing sessions.
            db.execSQL("ALTER TABLE $TABLE_REGISTER_SESSIONS ADD COLUMN register_log_id INTEGER")
        }
        if (oldVersion < 33) {
            // The shift key is added to register sessions and to local sales in the same step, so
            // both tables get it together.
            if (oldVersion >= 25) db.execSQL("ALTER TABLE $TABLE_REGISTER_SESSIONS ADD COLUMN shift_key TEXT")
            if (oldVersion >= 2) db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN shift_key TEXT")
        }
        if (oldVersion in 2..33) {
            // is_return gets a NOT NULL default of 0, so every existing sale counts as not a
            // return.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN return_reason TEXT")
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN is_return INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 35) {
            // Restaurant dine-in: a cart/sale can belong to a table.
            if (oldVersion >= 2) db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN table_name TEXT")
            // table_uuid is added next to table_name, in local_sales first and then in held_sales.
            if (oldVersion >= 2) db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN table_uuid TEXT")
            if (oldVersion >= 6) db.execSQL("ALTER TABLE $TABLE_HELD_SALES ADD COLUMN table_name TEXT")
            if (oldVersion >= 6) db.execSQL("ALTER TABLE $TABLE_HELD_SALES ADD COLUMN table_uuid TEXT")
        }
        if (oldVersion < 36) {
            // Restaurant config tables
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN res_uuid TEXT")
            db.execSQL(CREATE_ORDER_TYPES_SQL)
            db.execSQL(CREATE_DELIVERY_PROVIDERS_SQL)
            db.execSQL(CREATE_FLOORS_SQL)
            db.execSQL(CREATE_RESTAURANT_TABLES_SQL)
        }
        if (oldVersion in 2..36) {
            // Paging: each sale can be linked to a pager.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN pager_number TEXT")
            // Adds the pager number and token to local_sales, both null for existing sales.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN pager_token TEXT")
        }
        if (oldVersion in 2..37) {
            // Every existing sale starts with food_ready 0.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN food_ready INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 39) {
            // Pager registry
            db.execSQL(CREATE_PAGERS_SQL)
        }
        // This block comes before the version 40 block. The two add different columns, so for a
        // file at version 2 to 39 both run, and their order has no effect.
        if (oldVersion in 2..40) {
            // Tab rounds: tab_id groups the rounds and round_no orders them.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN tab_id TEXT")
            // Existing sales become round 1 of no tab: tab_id is null and round_no is 1, from the
            // default.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN round_no INTEGER NOT NULL DEFAULT 1")
        }
        if (oldVersion in 2..39) {
            // Kitchen-done flag
            db.execSQL("ALTER TABLE $TABLE_LOCAL_SALES ADD COLUMN food_done INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 42) {
            // Creates menu_orders empty, for files older than version 42.
            db.execSQL(CREATE_MENU_ORDERS_SQL)
        }
        // Below version 6 held_sales is created above with server_sale_id already present.
        if (oldVersion in 6..42) {
            // A file at version 43 or later gets no held_sales step here, while a file at version
            // 20, for example, gains server_sale_id with null values.
            db.execSQL("ALTER TABLE $TABLE_HELD_SALES ADD COLUMN server_sale_id INTEGER")
        }
        if (oldVersion < 44) {
            // Existing settings get customers_store_accounts 0 from the NOT NULL default, and
            // existing customers get a null credit_limit.
            db.execSQL("ALTER TABLE $TABLE_SETTINGS ADD COLUMN customers_store_accounts INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_CUSTOMERS ADD COLUMN credit_limit REAL")
        }
        if (oldVersion in 3..44) {
            // Adds employee_username, created_from and synced_at to local_customer_changes. All
            // three are null for changes already stored.
            db.execSQL("ALTER TABLE $TABLE_LOCAL_CUSTOMER_CHANGES ADD COLUMN employee_username TEXT")
            db.execSQL("ALTER TABLE $TABLE_LOCAL_CUSTOMER_CHANGES ADD COLUMN created_from TEXT")
            db.execSQL("ALTER TABLE $TABLE_LOCAL_CUSTOMER_CHANGES ADD COLUMN synced_at TEXT")
        }
        // Date-range price rules and fixed-amount scope.
        if (oldVersion < 46) {
            // The datetime columns are null for existing rules. fixed_amount_scope is filled with
            // 'sale' through the required NOT NULL default.
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN start_datetime TEXT")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN end_datetime TEXT")
            db.execSQL("ALTER TABLE $TABLE_PRICE_RULES ADD COLUMN fixed_amount_scope TEXT NOT NULL DEFAULT 'sale'")
        }
        if (oldVersion < 47) {
            // Creates employee_access empty. Rows appear only when they are written later.
            db.execSQL(CREATE_EMPLOYEE_ACCESS_SQL)
        }
    }
}
