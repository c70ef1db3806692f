/*
 * Collects message changes in three lists: added messages, read ids and deleted ids. isEmpty is
 * true only when all three are empty.
 */
package com.lanrolor.models.dto;

import java.util.ArrayList;
import java.util.List;

public class MessageObjectDTO {
    public List<MessageDTO> added = new ArrayList<>();
    public List<Integer> read = new ArrayList<>();
    public List<Integer> deleted = new ArrayList<>();

    public boolean isEmpty() {
        return added.isEmpty() && read.isEmpty() && deleted.isEmpty();
    }
}
