package com.brarofen.payment;

interface IWandoujiaPaymentService {
    void submit(String json);
}
