package com.brisalio.util;

public final class R {

}
