package com.welroria.blueboxife.util
