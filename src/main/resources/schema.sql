CREATE TABLE IF NOT EXISTS barang (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL,
    nama TEXT,
    jenis TEXT,
    satuan TEXT,
    hpp REAL,
    harga REAL,
    disc REAL,
    supplier TEXT,
    stocked INTEGER NOT NULL DEFAULT 1,
    bkp INTEGER NOT NULL DEFAULT 1,
    status INTEGER NOT NULL DEFAULT 1,
    hargaGrosir REAL,
    hargaSpecial REAL,
    tipeProduk TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_barang_kode ON barang(kode);

CREATE TABLE IF NOT EXISTS barang_multi_price (
    id TEXT PRIMARY KEY,
    kodeBarang TEXT NOT NULL,
    satuan TEXT,
    qty REAL,
    harga REAL,
    hargaGrosir REAL,
    keterangan TEXT
);

CREATE TABLE IF NOT EXISTS barang_varian (
    id TEXT PRIMARY KEY,
    kodeBarang TEXT,
    atribut1 TEXT,
    nilai1 TEXT,
    atribut2 TEXT,
    nilai2 TEXT,
    barcode TEXT,
    harga REAL,
    stok REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS stock (
    kode TEXT NOT NULL,
    lokasi TEXT NOT NULL,
    stok REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (kode, lokasi)
);

CREATE TABLE IF NOT EXISTS customer_type (
    id TEXT PRIMARY KEY,
    nama TEXT NOT NULL UNIQUE,
    isDefault INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS barang_harga_customer (
    kodeBarang TEXT NOT NULL,
    customerTypeId TEXT NOT NULL,
    harga REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (kodeBarang, customerTypeId)
);

CREATE TABLE IF NOT EXISTS jenis (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS lokasi (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT
);

CREATE TABLE IF NOT EXISTS supplier (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT,
    saldo REAL
);

CREATE TABLE IF NOT EXISTS perusahaan (
    id INTEGER PRIMARY KEY,
    naPer TEXT,
    alamat TEXT,
    tlp TEXT,
    tipeUsaha TEXT,
    pkp INTEGER NOT NULL DEFAULT 0,
    ppnVal REAL
);

CREATE TABLE IF NOT EXISTS users (
    id TEXT PRIMARY KEY,
    userId TEXT NOT NULL UNIQUE,
    userName TEXT,
    password TEXT NOT NULL,
    level TEXT,
    rowVersion INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    isSynced INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS hak_akses (
    level TEXT PRIMARY KEY,
    permissions TEXT NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS customer (
    id TEXT PRIMARY KEY,
    kode TEXT NOT NULL UNIQUE,
    nama TEXT NOT NULL,
    alamat TEXT,
    tlp TEXT,
    customerTypeId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS akun_group (
    id INTEGER PRIMARY KEY,
    nama TEXT NOT NULL,
    categoryId INTEGER NOT NULL
);

CREATE TABLE IF NOT EXISTS akun_header (
    id INTEGER PRIMARY KEY,
    groupId INTEGER NOT NULL,
    nama TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS akun (
    kodeAkun TEXT PRIMARY KEY,
    nama TEXT NOT NULL,
    headerId INTEGER NOT NULL,
    isDeleted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS connected_account (
    kode TEXT PRIMARY KEY,
    kodeAkun TEXT NOT NULL,
    keterangan TEXT
);

CREATE TABLE IF NOT EXISTS jurnal_head (
    noJurnal TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    keterangan TEXT,
    sumber TEXT,
    noRef TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_jurnal_head_ref ON jurnal_head(sumber, noRef);

CREATE TABLE IF NOT EXISTS jurnal_detail (
    id TEXT PRIMARY KEY,
    noJurnal TEXT NOT NULL,
    kodeAkun TEXT NOT NULL,
    debit REAL NOT NULL DEFAULT 0,
    kredit REAL NOT NULL DEFAULT 0,
    keterangan TEXT
);
CREATE INDEX IF NOT EXISTS idx_jurnal_detail_no ON jurnal_detail(noJurnal);

-- Sales and purchase heads: the owner issues (sales, purchases) add their columns and detail tables. The debt
-- screens read noTrx, tanggal, the partner kode, piutang / hutang (the unpaid part) and isDeleted.
CREATE TABLE IF NOT EXISTS jual_head (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeCustomer TEXT,
    namaCustomer TEXT,
    userId TEXT,
    lokasi TEXT,
    grandTotal REAL NOT NULL DEFAULT 0,
    tunai REAL NOT NULL DEFAULT 0,
    nonTunai REAL NOT NULL DEFAULT 0,
    piutang REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0,
    subtotal REAL NOT NULL DEFAULT 0,
    diskonItem REAL NOT NULL DEFAULT 0,
    diskonAkhir REAL NOT NULL DEFAULT 0,
    ppn REAL NOT NULL DEFAULT 0,
    totalBayar REAL NOT NULL DEFAULT 0,
    bank TEXT,
    noKartu TEXT,
    kembali REAL NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS beli_head (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeSupplier TEXT,
    namaSupplier TEXT,
    userId TEXT,
    lokasi TEXT,
    grandTotal REAL NOT NULL DEFAULT 0,
    tunai REAL NOT NULL DEFAULT 0,
    nonTunai REAL NOT NULL DEFAULT 0,
    hutang REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

-- cash and debts
-- Operating costs, cash out and cash in: jenis is the TransactionType name (BIAYA_OPERASIONAL, KAS_KELUAR, KAS_MASUK),
-- kodeAkun is the expense / counter account, kodeAkunKas the cash or bank account paid from or into.
CREATE TABLE IF NOT EXISTS kas_transaksi (
    noTrx TEXT PRIMARY KEY,
    jenis TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    kodeAkun TEXT NOT NULL,
    kodeAkunKas TEXT NOT NULL,
    jumlah REAL NOT NULL,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_kas_transaksi_jenis ON kas_transaksi(jenis, tanggal);
-- Receivable payments (per customer kode) and payable payments (per supplier kode), paid into or from kodeAkunKas.
CREATE TABLE IF NOT EXISTS penerimaan_piutang (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeCustomer TEXT NOT NULL,
    kodeAkunKas TEXT NOT NULL,
    jumlah REAL NOT NULL,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_penerimaan_piutang_customer ON penerimaan_piutang(kodeCustomer);

CREATE TABLE IF NOT EXISTS pembayaran_hutang (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeSupplier TEXT NOT NULL,
    kodeAkunKas TEXT NOT NULL,
    jumlah REAL NOT NULL,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_pembayaran_hutang_supplier ON pembayaran_hutang(kodeSupplier);
-- retur jual / retur beli
CREATE TABLE IF NOT EXISTS retur_jual_head (
    noTrx TEXT PRIMARY KEY,
    id TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    kodeCustomer TEXT,
    namaCustomer TEXT,
    nominal REAL NOT NULL DEFAULT 0,
    tunai REAL NOT NULL DEFAULT 0,
    nonTunai REAL NOT NULL DEFAULT 0,
    bankName TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp TEXT
);

CREATE TABLE IF NOT EXISTS retur_jual_detail (
    id TEXT PRIMARY KEY,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    urutan INTEGER NOT NULL,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    qty REAL,
    satuan TEXT,
    harga REAL,
    subTotal REAL,
    kodeLokasi TEXT NOT NULL,
    varianId TEXT,
    hpp REAL,
    bkp INTEGER NOT NULL DEFAULT 1,
    satuan2 TEXT,
    fkonversi REAL NOT NULL DEFAULT 1
);
CREATE INDEX IF NOT EXISTS idx_retur_jual_detail_no ON retur_jual_detail(noTrx);

CREATE TABLE IF NOT EXISTS retur_beli_head (
    noTrx TEXT PRIMARY KEY,
    id TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    supplierKode TEXT,
    supplierNama TEXT,
    nominal REAL NOT NULL DEFAULT 0,
    tunai REAL NOT NULL DEFAULT 0,
    nonTunai REAL NOT NULL DEFAULT 0,
    bank TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp TEXT
);

CREATE TABLE IF NOT EXISTS retur_beli_detail (
    id TEXT PRIMARY KEY,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    nomor INTEGER NOT NULL,
    kodeBarang TEXT NOT NULL,
    nama TEXT,
    qty REAL,
    satuan TEXT,
    harga REAL,
    subtotal REAL,
    hpp REAL,
    bkp INTEGER NOT NULL DEFAULT 1,
    satuan2 TEXT,
    konversi REAL NOT NULL DEFAULT 1,
    lokasi TEXT NOT NULL,
    varianId TEXT
);
CREATE INDEX IF NOT EXISTS idx_retur_beli_detail_no ON retur_beli_detail(noTrx);
-- produksi
CREATE TABLE IF NOT EXISTS rekanan (
    id TEXT PRIMARY KEY,
    nama TEXT NOT NULL,
    alamat TEXT,
    tlp TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS bill_of_materials (
    id TEXT PRIMARY KEY,
    kodeProduk TEXT NOT NULL,
    kodeBahan TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL DEFAULT 0,
    satuan TEXT,
    lokasi TEXT,
    urutanProses INTEGER NOT NULL DEFAULT 1,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS production_order (
    id TEXT PRIMARY KEY,
    noSpk TEXT NOT NULL UNIQUE,
    tanggal TEXT,
    kodeProduk TEXT NOT NULL,
    qtyRencana REAL NOT NULL DEFAULT 0,
    qtySelesai REAL NOT NULL DEFAULT 0,
    qtyGagal REAL NOT NULL DEFAULT 0,
    status TEXT NOT NULL DEFAULT 'OPEN',
    tipeProduksi TEXT,
    rekananId TEXT,
    lokasi TEXT,
    biayaProduksi REAL NOT NULL DEFAULT 0,
    totalOverhead REAL NOT NULL DEFAULT 0,
    tglKirim TEXT,
    tglTerima TEXT,
    tglMulai TEXT,
    tglSelesai TEXT,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS production_plan (
    id TEXT PRIMARY KEY,
    noSpk TEXT NOT NULL,
    kodeProduk TEXT NOT NULL,
    varianId TEXT,
    qtyRencana REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS production_material_use (
    id TEXT PRIMARY KEY,
    noSpk TEXT NOT NULL,
    kodeBahan TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL DEFAULT 0,
    satuan TEXT,
    lokasi TEXT,
    tanggal TEXT,
    urutan INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS production_overhead_cost (
    id TEXT PRIMARY KEY,
    noSpk TEXT NOT NULL,
    nama TEXT NOT NULL,
    biaya REAL NOT NULL DEFAULT 0,
    kodeAkunBayar TEXT,
    createdAt INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    isSynced INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS production_result (
    id TEXT PRIMARY KEY,
    noSpk TEXT NOT NULL,
    kodeProduk TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL DEFAULT 0,
    qtyGagal REAL NOT NULL DEFAULT 0,
    lokasi TEXT,
    tanggalInput TEXT,
    inputBy TEXT,
    createdAt INTEGER NOT NULL DEFAULT 0
);

-- penjualan
CREATE TABLE IF NOT EXISTS jual_detail (
    noTrx TEXT NOT NULL,
    urut INTEGER NOT NULL,
    kodeBarang TEXT,
    namaBarang TEXT,
    satuan TEXT,
    konversi REAL,
    qty REAL,
    harga REAL,
    hargaAsli REAL,
    subDiscount REAL,
    subTotal REAL,
    lokasi TEXT,
    varianId TEXT,
    bkp INTEGER,
    hpp REAL
);

CREATE TABLE IF NOT EXISTS jual_pending (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeCustomer TEXT,
    namaCustomer TEXT,
    userId TEXT,
    lokasi TEXT,
    grandTotal REAL NOT NULL DEFAULT 0,
    tunai REAL NOT NULL DEFAULT 0,
    nonTunai REAL NOT NULL DEFAULT 0,
    piutang REAL NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0,
    subtotal REAL NOT NULL DEFAULT 0,
    diskonItem REAL NOT NULL DEFAULT 0,
    diskonAkhir REAL NOT NULL DEFAULT 0,
    ppn REAL NOT NULL DEFAULT 0,
    totalBayar REAL NOT NULL DEFAULT 0,
    bank TEXT,
    noKartu TEXT,
    kembali REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS jual_pending_detail (
    noTrx TEXT NOT NULL,
    urut INTEGER NOT NULL,
    kodeBarang TEXT,
    namaBarang TEXT,
    satuan TEXT,
    konversi REAL,
    qty REAL,
    harga REAL,
    hargaAsli REAL,
    subDiscount REAL,
    subTotal REAL,
    lokasi TEXT,
    varianId TEXT,
    bkp INTEGER,
    hpp REAL
);

CREATE TABLE IF NOT EXISTS void_log (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    noTrx TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    userId TEXT,
    supervisor TEXT,
    alasan TEXT NOT NULL,
    total REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS void_log_detail (
    voidId INTEGER NOT NULL,
    kodeBarang TEXT,
    namaBarang TEXT,
    satuan TEXT,
    qty REAL,
    harga REAL,
    subTotal REAL
);
CREATE TABLE IF NOT EXISTS diskon_override (
    noTrx TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    userId TEXT,
    kodeBarang TEXT,
    namaBarang TEXT,
    hargaAsli REAL,
    harga REAL,
    diskon REAL
);

-- pembelian
CREATE TABLE IF NOT EXISTS beli_detail (
    id TEXT PRIMARY KEY,
    noTrx TEXT NOT NULL,
    urutan INTEGER NOT NULL DEFAULT 0,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    varianId TEXT,
    qty REAL NOT NULL DEFAULT 0,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL NOT NULL DEFAULT 1,
    harga REAL NOT NULL DEFAULT 0,
    subTotal REAL NOT NULL DEFAULT 0,
    lokasi TEXT NOT NULL
);
CREATE INDEX IF NOT EXISTS idx_beli_detail_no ON beli_detail(noTrx);

-- stock opname
CREATE TABLE IF NOT EXISTS stock_opname (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    varianId TEXT,
    lokasi TEXT NOT NULL,
    stokSistem REAL NOT NULL DEFAULT 0,
    stokFisik REAL NOT NULL DEFAULT 0,
    selisih REAL NOT NULL DEFAULT 0,
    userId TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    timestamp INTEGER NOT NULL DEFAULT 0
);

-- transfer stock
CREATE TABLE IF NOT EXISTS transfer_head (
    noTrx TEXT PRIMARY KEY,
    tanggal TEXT NOT NULL,
    lokasiAsal TEXT NOT NULL,
    lokasiTujuan TEXT NOT NULL,
    userId TEXT,
    timestamp INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS transfer_detail (
    id TEXT PRIMARY KEY,
    noTrx TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    varianId TEXT,
    qty REAL NOT NULL DEFAULT 0,
    satuan TEXT
);
