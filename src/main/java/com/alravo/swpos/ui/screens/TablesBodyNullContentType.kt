package com.alravo.swpos.ui.screens

// items() icin varsayilan contentType: her item icin null.
val TablesBodyNullContentType: (Any?) -> Any? = { null }
