package com.mivorio.dev794332.app946720;

 final class AudioService$2 {
    static final int[] $SwitchMap$com$mivorio$dev794332$app946720$AudioStatus = new int[AudioStatus.values().length];

    static {
        try {
            $SwitchMap$com$mivorio$dev794332$app946720$AudioStatus[AudioStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev794332$app946720$AudioStatus[AudioStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev794332$app946720$AudioStatus[AudioStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
