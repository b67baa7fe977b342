package com.alravo.swpos.ui.screens

// items() icin varsayilan contentType: her item icin null.
val FloorFilterNullContentType: (Any?) -> Any? = { null }
